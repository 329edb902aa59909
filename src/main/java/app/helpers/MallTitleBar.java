package app.helpers;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.mall.MallContext;
import com.selsatec.mall.logic.shop.OrderManageActivity;

import app.mall.util.ShoppingIntents;

/**
 * 商城标题栏控制类
 * <p>
 * 只负责标题栏的控制
 */
public class MallTitleBar extends TitleBarController {
    private Button shoppingButton = null;
    private Button orderButton = null;
    private View cartCountLayout = null;
    private TextView cartCountView = null;

    public MallTitleBar(ActivityRoot root) {
        super(root);
    }

    private void onShoppingClick(View view) {
        root.startActivity(ShoppingIntents.createShoppingIntent(root));
    }

    /**
     * Without a mall login, the login flow opens instead of the order page.
     */
    private void onOrderClick(View view) {
        if(!MallContext.get(root).isLoggedIn()) {
            MallContext.get(root).login(root);
        }
        else {
            root.startActivity(new Intent(root, OrderManageActivity.class));
        }
    }

    /**
     * Resets, then adds order on the left and shopping on the right. The cart count view is added
     * after the shopping button.
     */
    public void setupMallButtons() {
        resetTitleBar();
        orderButton = getTitleBar().addLeftImageButton(R.drawable.common_mall_shop_order_btn_selector);
        shoppingButton = getTitleBar().addRightImageButton(R.drawable.common_mall_shop_shopping_btn_selector);

        ViewGroup rightBtnlayout = (ViewGroup) getTitleBar().findViewById(R.id.widget_title_rightBtnLayout);

        // Inflated unattached so the parent's layout params apply, then added explicitly.
        // Attaching here as well would make addView fail, since the view would already have a
        // parent.
        cartCountLayout = LayoutInflater.from(root).inflate(R.layout.common_mall_main_fragment_shop_car_count, rightBtnlayout, false);
        cartCountView = cartCountLayout.findViewById(R.id.common_mall_main_layout_entrance_header_shop_car_countView);
        rightBtnlayout.addView(cartCountLayout);

        shoppingButton.setOnClickListener(v -> onShoppingClick(v));
        orderButton.setOnClickListener(v -> onOrderClick(v));

        refreshCartCount();
    }

    /**
     * 刷新购物车数量
     */
    public void refreshCartCount() {
        // Callable before setupMallButtons; with no count view it only reads the count. Zero hides
        // the count; any other value, negative included, is shown as text.
        int carCount = MallContext.get(root).getCart().getTotalQuantity();

        if (carCount == 0) {
            if(cartCountView != null) {
                cartCountView.setVisibility(View.GONE);
            }
            return;
        }

        if(cartCountView != null) {
            cartCountView.setVisibility(View.VISIBLE);
            cartCountView.setText("" + carCount);
        }

    }
}
