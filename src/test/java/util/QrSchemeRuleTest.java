package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.qrcode.QRCodeGenerateActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.util.ActivityIntents;
import decoder.BitmapDecoder;
import qrencode.QrCodeEncoder;
import qrscheme.QrSchemeUtils;

/**
 * The QR rules the card and scan jobs rest on: what the card page writes into the picture is read
 * back from the picture (my card page's code also with the avatar logo laid over it) and parsed
 * into the scheme the scanner switches on, and the group links written by the group QR and group
 * invite pages are joined to the scanner's group scheme.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrSchemeRuleTest {

    private static QRParser.ParsedQr scan(String written) throws Exception {
        Bitmap picture = QrCodeEncoder.createQRCode(written, 300, null);
        String read = BitmapDecoder.decode(picture);
        assertEquals(written, read);
        return QRParser.parse(read);
    }

    @Test
    public void cardsWrittenByTheAppAreReadBackAsTheScannerSchemes() throws Exception {
        QRParser.ParsedQr user = scan(QrSchemeUtils.buildQrString("demoapp://add_user/", "400012"));
        assertEquals("demoapp://add_user/", user.getScheme());
        assertEquals("400012", user.getValue());

        QRParser.ParsedQr group = scan(QrSchemeUtils.buildGroupQrString("0000000123", "400012"));
        assertEquals("demoapp://join_group/", group.getScheme());
        assertEquals("0000000123_400012", group.getValue());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void myCardAsShownReadsWithTheAvatarLogoOverTheCode() throws Exception {
        MyApplication.getInstance().getAppHelper().setCurrentUser(
                new Gson().fromJson("{\"user_uid\":\"400012\",\"nickname\":\"me\"}", UserEntity.class));
        Activity card = Robolectric.buildActivity(QRCodeGenerateActivity.class,
                ActivityIntents.createAddUserQrIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertEquals(View.VISIBLE, card.findViewById(R.id.qrcode_generate_activity_qrLogoLayout).getVisibility());
        // what the page shows and saves to the album
        Bitmap shown = WidgetUtils.viewToBitmap(card.findViewById(R.id.qrcode_generate_activity_contentLayout));
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels))));
        assertEquals(QrSchemeUtils.buildQrString("demoapp://add_user/", "400012"), read.getText());
        // written at the high level, so a camera still reads the code around the covered middle
        assertEquals("H", read.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test
    public void groupLinksFromTheGroupPagesJoinTheGroupScheme() {
        QRParser.ParsedQr fromGroupQrPage = QRParser.parse("exampleapp://group/join?gid=0000000123");
        assertEquals(QrSchemeUtils.GROUP_SCHEME, fromGroupQrPage.getScheme());
        assertEquals("0000000123", fromGroupQrPage.getValue());

        QRParser.ParsedQr fromInvitePage = QRParser.parse("samplechat://group/join?gid=0000000124");
        assertEquals(QrSchemeUtils.GROUP_SCHEME, fromInvitePage.getScheme());
        assertEquals("0000000124", fromInvitePage.getValue());
    }

    @Test
    public void otherTextKeepsItsOwnSchemeOrHasNone() {
        QRParser.ParsedQr web = QRParser.parse("https://shop.test/item/77");
        assertEquals("https://shop.test/item/", web.getScheme());
        assertEquals("77", web.getValue());

        QRParser.ParsedQr plain = QRParser.parse("hello");
        assertNull(plain.getScheme());
        assertEquals("hello", plain.getValue());
    }
}
