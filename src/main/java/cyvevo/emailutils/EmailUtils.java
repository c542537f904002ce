/*
 * Sends one plain-text email over authenticated SMTP with STARTTLS through JavaMail. Callers fill
 * a per-instance SendInfo through the setters and then call send(). send() uses the explicit SMTP
 * host, or derives one from the domain of the sender address. The message is built and sent on a
 * new SendThread while send() waits in join, so the setters must run before send(). Failures are
 * printed as stack traces and never reach the caller.
 */
package cyvevo.emailutils;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 帮助用户采用SMTP代理的方式发送email，发信人可选用QQ邮箱，搜狐邮箱，新浪邮箱，雅虎邮箱，网易126/136邮箱
 *
 * 密码使用邮箱的SMTP授权码
 */
public class EmailUtils {

    /**
     * parseAddress chooses among these hosts; sina.com and sina.cn share one host, as do
     * yahoo.com.cn and yahoo.cn.
     */
    public static final String SMTP_HOST_QQ = "smtp.qq.com";
    public static final String SMTP_HOST_WANGYI_136 = "smtp.136.com";
    public static final String SMTP_HOST_WANGYI_126 = "smtp.126.com";
    public static final String SMTP_HOST_SOHU = "smtp.sohu.com";
    public static final String SMTP_HOST_SINA = "smtp.sina.com";
    public static final String SMTP_HOST_YAHOO = "smtp.mail.yahoo.com.cn";

    //内部解析邮箱地址判断SMTP服务器地址
    private String parseAddress(String address) {

        String smtp_host = null;
        String[] match = new String[]{"@qq.com", "@sohu.com", "@sina.com", "@sina.cn", "@yahoo.com.cn", "@yahoo.cn", "@126.com", "@136.com"};
        int pos = -1;

        for (int i = 0; i < match.length; i++) {

            // A null address throws NullPointerException here.
            pos = address.lastIndexOf(match[i]);
            if (pos != -1) {
                switch (i) {
                    case 0:
                        smtp_host = SMTP_HOST_QQ;
                        break;
                    case 1:
                        smtp_host = SMTP_HOST_SOHU;
                        break;
                    case 2:
                        smtp_host = SMTP_HOST_SINA;
                        break;
                    case 3:
                        smtp_host = SMTP_HOST_SINA;
                        break;
                    case 4:
                        smtp_host = SMTP_HOST_YAHOO;
                        break;
                    case 5:
                        smtp_host = SMTP_HOST_YAHOO;
                        break;
                    case 6:
                        smtp_host = SMTP_HOST_WANGYI_126;
                        break;
                    case 7:
                        smtp_host = SMTP_HOST_WANGYI_136;
                        break;
                    default:
                        smtp_host = null;
                        break;
                }
                // Every listed case assigns a host, so the first matching pattern wins; if none
                // match, the loop ends and null is returned.
                if (smtp_host != null) return smtp_host;

            }
        }
        return smtp_host;
    }

    /**
     * Holds the message settings written by the setters and read by SendMail on the worker thread;
     * every field starts null except isDebug, which starts true.
     */
    static class SendInfo {
        public SendInfo() {
            SendInfoSenderName = null;
            SendInfoSenderPassword = null;
            Receiver = null;
            Subject = null;
            Content = null;
            SMTP_HOST = null;
            isDebug = true;
        }

        String SendInfoSenderName;//发件方的邮箱地址
        String SendInfoSenderPassword;//发件方的邮箱授权密码
        String Receiver;//收件方的邮箱地址
        String Subject;//邮件主题
        String Content;//邮件内容
        String SMTP_HOST;//发送方smtp服务地址
        boolean isDebug;//是否显示授权提交过程的调试信息
    }

    //默认是调试模式
    public void isDebug(boolean flag) {
        mSendInfo.isDebug = flag;
    }

    //设置发件人邮箱地址的入口
    public void setSenderName(String name) {
        mSendInfo.SendInfoSenderName = name;

    }

    //设置发件人邮箱授权密码的入口
    public void setSenderPassword(String password) {
        mSendInfo.SendInfoSenderPassword = password;
    }


    //设置收件人的入口
    public void setReceiver(String receiver) {
        mSendInfo.Receiver = receiver;
    }

    //设置邮件主题的入口
    public void setSubject(String subject) {
        mSendInfo.Subject = subject;
    }

    //设置邮件内容的入口
    public void setContent(String content) {
        mSendInfo.Content = content;
    }

    //设置SMTP服务器地址
    public void setSmtpHost(String smtpHost) {
        mSendInfo.SMTP_HOST = smtpHost;
    }


    //未设置SMTP服务器地址时根据发件人地址解析，解析不到则直接返回
    //发送在新线程中进行并等待其结束，发送结果不被跟踪
    public void send() {

        //解析出的地址只用于本次发送，不写入mSendInfo
        String host = mSendInfo.SMTP_HOST != null ? mSendInfo.SMTP_HOST : parseAddress(mSendInfo.SendInfoSenderName);
        // With no host set and an unrecognised sender domain, nothing is sent and no error is
        // reported.
        if (host == null) return;
        Thread SendMailThread = new SendThread(host);
        SendMailThread.start();
        try {
            // start and join order the setter writes before the worker's reads, and the worker's
            // work before send() returns; if the caller is interrupted, send() returns while the
            // worker may still be sending.
            SendMailThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries the host for one send, so a derived host never has to be stored in mSendInfo.
     */
    class SendThread extends Thread {

        private final String host;//本次发送使用的SMTP服务地址

        SendThread(String host) {
            this.host = host;
        }

        @Override
        public void run() {
            try {
                SendMail(host);
            } catch (MessagingException e) {
                // Address, connection and send failures are all MessagingException and end here as
                // printed traces.
                e.printStackTrace();
            }

        }
    }


    private void SendMail(String host) throws MessagingException {

//        创建参数配置, 用于连接邮件服务器的参数配置
        Properties props = new Properties();                    // 参数配置
        props.put("mail.smtp.host", host);              // 选择smtp主机
        props.put("mail.smtp.auth", "true");                    // 需要请求认证
        props.put("mail.smtp.starttls.enable", "true");         // 使用STARTTLS加密连接
        // If the server does not offer STARTTLS, the connection fails instead of authenticating in
        // clear text.
        props.put("mail.smtp.starttls.required", "true");       // 必须建立加密连接后再认证
        props.put("mail.smtp.ssl.checkserveridentity", "true"); // 校验服务器主机名
        // 根据参数配置，创建会话对象（为了发送邮件准备的）
        Session session = Session.getInstance(props);        // 根据属性创建Session

        session.setDebug(mSendInfo.isDebug);                           // 设置为debug模式,可以查看详细的发送 log

//        创建一封邮件的实例对象
        MimeMessage msg = new MimeMessage(session);    // 创建邮件
        // 设置发件人邮箱地址
        msg.setFrom(new InternetAddress(mSendInfo.SendInfoSenderName));

//        设置收件人邮箱地址
        // Only one TO recipient is set, so getAllRecipients below yields just this address.
        msg.addRecipient(Message.RecipientType.TO, new InternetAddress(mSendInfo.Receiver));

        // 设置邮件主题
        msg.setSubject(mSendInfo.Subject);
//        内容
        msg.setText(mSendInfo.Content);
        // 保存目前为止的所有更改
        try{
            // A failure here is printed and the send still goes ahead.
            msg.saveChanges();
        }catch(Exception e){
            e.printStackTrace();
        }
        // 根据Session获取邮件传输对象
        Transport transport = session.getTransport("smtp");
        // 连接SMTP服务器并认证
        transport.connect(host, mSendInfo.SendInfoSenderName, mSendInfo.SendInfoSenderPassword);
        try {
            transport.sendMessage(msg, msg.getAllRecipients());
        } finally {
            //关闭链接，发送失败时也关闭
            transport.close();
        }


    }


    /**
     * Created once per EmailUtils, so settings carry over between send() calls until a setter
     * overwrites them.
     */
    private SendInfo mSendInfo = new SendInfo();


}
