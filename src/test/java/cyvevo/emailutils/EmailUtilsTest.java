package cyvevo.emailutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.SmtpStandIn;

//通过替身SMTP服务器(stubs/)测试EmailUtils，主机名由stubs/hosts指向本机
public class EmailUtilsTest {

    //发件人域名 -> 应解析出的SMTP服务器地址
    private static final String[][] DOMAINS = {
            {"qq.com", EmailUtils.SMTP_HOST_QQ}, {"sohu.com", EmailUtils.SMTP_HOST_SOHU},
            {"sina.com", EmailUtils.SMTP_HOST_SINA}, {"sina.cn", EmailUtils.SMTP_HOST_SINA},
            {"yahoo.com.cn", EmailUtils.SMTP_HOST_YAHOO}, {"yahoo.cn", EmailUtils.SMTP_HOST_YAHOO},
            {"126.com", EmailUtils.SMTP_HOST_WANGYI_126}, {"136.com", EmailUtils.SMTP_HOST_WANGYI_136}};

    private SmtpStandIn server;
    private EmailUtils mail;

    @Before
    public void setUp() throws Exception {
        Map<String, String> logins = new HashMap<>();
        // Every sender the domain test tries must be able to log in, so each one gets the same
        // code that setUp also uses as the password.
        for (String[] domain : DOMAINS) logins.put("me@" + domain[0], "code");
        server = new SmtpStandIn(logins);
        server.start();
        mail = new EmailUtils();
        mail.setSenderName("me@qq.com");
        mail.setSenderPassword("code");
        mail.setReceiver("you@126.com");
        mail.setSubject("问候");
        mail.setContent("你好，世界");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    //发送并返回期间System.out上的输出
    private String send() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            mail.send();
        } finally {
            // Restoring in finally keeps System.out pointing at the console for later tests even
            // if send throws.
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    public void sendsThroughGivenHost() throws Exception {
        mail.setSmtpHost("localhost");
        send();
        assertEquals(1, server.getMessages().size());
        assertEquals("me@qq.com", server.getMessages().get(0).getEnvelopeSender());
        assertEquals("you@126.com", server.getMessages().get(0).getEnvelopeReceiver());
        MimeMessage msg = server.getMessages().get(0).getMimeMessage();
        assertEquals("问候", msg.getSubject());
        assertEquals("你好，世界", msg.getContent());
    }

    @Test
    public void picksHostFromEachSendersDomain() {
        for (String[] domain : DOMAINS) {
            mail.setSenderName("me@" + domain[0]);
            // The expected debug text names the resolved host and port 25. The domain is the
            // failure message, so a failing entry shows which domain it was.
            assertTrue(domain[0], send().contains("host \"" + domain[1] + "\", port 25"));
        }
        assertEquals(DOMAINS.length, server.getMessages().size());

        mail.setSenderName("me@example.org");
        // The test expects an unknown domain to print nothing and deliver nothing, so the count
        // stays at DOMAINS.length.
        assertEquals("", send());
        assertEquals(DOMAINS.length, server.getMessages().size());
    }

    @Test
    public void deliversNothingOnLoginOrTlsFailure() {
        mail.setSmtpHost("localhost");
        mail.setSenderPassword("wrong");
        send();
        assertEquals(0, server.getMessages().size());

        mail.setSenderPassword("code");
        mail.setSmtpHost("127.0.0.1");//证书上没有这个主机名
        send();
        assertEquals(0, server.getMessages().size());

        mail.setSmtpHost("localhost");
        // With TLS neither offered nor required, the test expects EmailUtils to refuse to send
        // rather than fall back to plain text.
        server.getServer().setEnableTLS(false);
        server.getServer().setRequireTLS(false);
        send();
        assertEquals(0, server.getMessages().size());
    }

    @Test
    public void closesConnectionWhenRecipientIsRejected() throws Exception {
        // The setUp server is stopped first because the replacement binds the same port 25.
        // tearDown then stops the replacement, since it is assigned to the same field.
        server.stop();
        server = new SmtpStandIn(Collections.singletonMap("me@qq.com", "code")) {
            @Override
            public boolean accept(String from, String recipient) {
                // Rejects every RCPT TO, so no message can be stored.
                return false;
            }
        };
        server.start();
        mail.setSmtpHost("localhost");
        // The QUIT in the captured dialog shows the connection was closed after the rejection.
        assertTrue(send().contains("QUIT"));
        assertEquals(0, server.getMessages().size());
    }

    @Test
    public void printsSmtpDialogUnlessDebugIsOff() {
        mail.setSmtpHost("localhost");
        assertTrue(send().contains("MAIL FROM:<me@qq.com>"));
        // Called with an argument, isDebug acts as a setter that turns off the printed SMTP
        // dialog.
        mail.isDebug(false);
        assertFalse(send().contains("MAIL FROM"));
        // Both sends were delivered, so the debug flag changes only what is printed, not delivery.
        assertEquals(2, server.getMessages().size());
    }
}
