package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import decoder.BitmapDecoder;
import qrencode.QrCodeEncoder;
import qrscheme.QrSchemeUtils;

/**
 * The QR rules the card and scan jobs rest on: what the card page writes into the picture is read
 * back from the picture and parsed into the scheme the scanner switches on, and the group links
 * written by the group QR and group invite pages are joined to the scanner's group scheme.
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
