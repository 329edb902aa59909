package modules;

import android.content.Context;

import com.selsatec.chat.logic.discover.dapp.DappWebFlutterActivity;

import org.json.JSONObject;

import java.util.Map;

/**
 * 打开原生集成的 Flutter 模块页面：商城里的 DApp 模块（module_route）由 DApp 宿主页
 * {@link DappWebFlutterActivity} 承载，参数整体作为 DApp 的 JSON 传入。
 */
public class FlutterModuleLauncher {

    /**
     * @return 是否已打开；route 为空时返回 false
     */
    public static boolean open(Context context, String route, Map<String, Object> args) {
        if (route == null || route.isEmpty())
            return false;
        DappWebFlutterActivity.launch(context, new JSONObject(args).toString());
        return true;
    }
}
