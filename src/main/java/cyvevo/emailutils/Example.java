/*
 * Fills an EmailUtils from the command-line arguments in order and sends one mail; fewer than five
 * arguments throw ArrayIndexOutOfBoundsException before anything is sent.
 */
package cyvevo.emailutils;

/**
 * 示例：用EmailUtils发送一封邮件
 *
 * 用法: Example 发件人邮箱 授权码 收件人邮箱 主题 内容 [SMTP服务器地址]
 * 不给SMTP服务器地址时，由发件人邮箱解析
 */
public class Example {

    public static void main(String[] args) {
        EmailUtils emailUtils = new EmailUtils();
        emailUtils.setSenderName(args[0]);
        emailUtils.setSenderPassword(args[1]);
        emailUtils.setReceiver(args[2]);
        emailUtils.setSubject(args[3]);
        emailUtils.setContent(args[4]);
        if (args.length > 5) emailUtils.setSmtpHost(args[5]);
        emailUtils.send();
    }
}
