package com.jalvatia.hound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.jalvatia.hound.database.CommonUtils;
import com.jalvatia.hound.monitor.NetworkUtil;
import com.jalvatia.hound.monitor.XxteaBase64Decoder;
import com.jalvatia.hound.sign.RequestSigner;

import java.security.InvalidParameterException;
import java.util.Base64;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void signatureIsMd5OfTheSignedParamsAndSalt() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", RequestSigner.md5("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtils.toMD5("abc"));
        HashMap<String, String> map = new HashMap<String, String>();
        Bundle bundle = new Bundle();
        for (String key : new String[] {"dvid", "uid", "ckid", "app", "sdk", "wmac", "rnd", "ignored"}) {
            map.put(key, key + "1");
            bundle.putString(key, key + "1");
        }
        String expected = RequestSigner.md5("dvid=dvid1uid=uid1ckid=ckid1app=app1sdk=sdk1wmac=wmac1rnd=rnd1"
                + "SIGN_SALT_PLACEHOLDER");
        assertEquals(expected, RequestSigner.buildSignature(map));
        assertEquals(expected, RequestSigner.buildSignature(bundle));
        assertEquals("", RequestSigner.buildSignature((Bundle) null));
    }

    @Test
    public void verificationCodeInterleavesShiftedCharacters() {
        // "abcdef" gives e,f,g; "ghijkl" gives l,m,n; "mno" gives p,q,r; read column by column.
        String expected = Base64.getEncoder().withoutPadding().encodeToString("elpfmqgnr".getBytes());
        assertEquals(expected, CommonUtils.getVerificationCode("abcdef", "ghijkl", "mno"));
        assertEquals("1", CommonUtils.getVerificationCode("abcde", "ghijkl", "mno"));
        assertEquals("1", CommonUtils.getVerificationCode("abcdef", "ghijk", "mno"));
    }

    @Test
    public void receiverMustBeDeclaredUnderTheSdkName() {
        Application app = RuntimeEnvironment.getApplication();
        CommonUtils.checkReceivers(app);

        PackageInfo host = new PackageInfo();
        host.packageName = "com.example.host";
        host.applicationInfo = new ApplicationInfo();
        host.applicationInfo.packageName = host.packageName;
        ActivityInfo receiver = new ActivityInfo();
        receiver.name = "com.example.host.ArchiveMonitorReceiver";
        receiver.packageName = host.packageName;
        host.receivers = new ActivityInfo[] {receiver};
        shadowOf(app.getPackageManager()).installPackage(host);
        try {
            CommonUtils.checkReceivers(new ContextWrapper(app) {
                @Override
                public String getPackageName() {
                    return "com.example.host";
                }
            });
            fail("a misnamed receiver must be refused");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void xxteaDecryptsTwentyByteCiphertext() {
        // Encrypted once by an independent XXTEA implementation, key 01234567 89abcdef fedcba98 76543210.
        long[] key = {0x01234567L, 0x89abcdefL, 0xfedcba98L, 0x76543210L};
        String plain = new XxteaBase64Decoder().decrypt("THl3ueCn3L6l8bfVqGYBl11Wr54=".getBytes(), key);
        assertEquals("hound-xxtea-20bytes!", plain);
    }

    @Test
    public void contentLengthAndRangeGiveTheTotalOrZero() {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 206, "Partial Content");
        assertEquals(0, NetworkUtil.parseContentLength(response));
        assertEquals(0, NetworkUtil.parseContentRange(response));
        response.setHeader("Content-Length", "100");
        response.setHeader("Content-Range", "bytes 0-99/1234");
        assertEquals(100, NetworkUtil.parseContentLength(response));
        assertEquals(1234, NetworkUtil.parseContentRange(response));
    }
}
