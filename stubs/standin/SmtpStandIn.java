/*
 * 替身SMTP服务器（不是本库的代码）：这里连不上QQ、搜狐、新浪、雅虎、网易126/136的SMTP服务器，
 * 测试和README的命令就用它代替它们。基于SubEthaSMTP的Wiser：监听127.0.0.1的25端口（需要root），
 * 提供STARTTLS且在加密之前不收邮件，提供AUTH且只接受启动时给出的登录（邮箱地址和授权码），
 * 保存收到的每一封邮件。手动启动时打印每一封邮件。
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.wiser.Wiser;

public class SmtpStandIn extends Wiser {

    //logins: 邮箱地址 -> SMTP授权码
    public SmtpStandIn(Map<String, String> logins) throws UnknownHostException {
        super(25);
        getServer().setBindAddress(InetAddress.getByName("127.0.0.1"));
        getServer().setEnableTLS(true);
        getServer().setRequireTLS(true);
        getServer().setAuthenticationHandlerFactory(new EasyAuthenticationHandlerFactory((name, code) -> {
            if (!code.equals(logins.get(name))) throw new LoginFailedException();
        }));
    }

    //用法: SmtpStandIn 邮箱地址 授权码 [邮箱地址 授权码 ...]
    public static void main(String[] args) throws Exception {
        Map<String, String> logins = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) logins.put(args[i], args[i + 1]);
        new SmtpStandIn(logins) {
            @Override
            public void deliver(String from, String to, InputStream data) throws IOException {
                super.deliver(from, to, data);
                try {
                    MimeMessage msg = getMessages().get(getMessages().size() - 1).getMimeMessage();
                    System.out.println("from: " + from + "\nto: " + to + "\nsubject: " + msg.getSubject()
                            + "\ntext: " + msg.getContent() + "\n");
                } catch (MessagingException e) {
                    throw new IOException(e);
                }
            }
        }.start();
        System.out.println("stand-in SMTP server on 127.0.0.1:25");
    }
}
