/*
 * Resends or forwards an existing Message by switching on its type code to the matching sender,
 * passing the target id, target name, chat type and an optional Observer. A resend (forwards
 * false) accepts only outgoing messages, while a forward accepts any non-null message. A message
 * that fails this check, or whose type has no case, produces an alert instead of a send. Text,
 * location, contact and types 3, 4 and 11 go through MessageSenderBase; images, voice, short video
 * and files go to their own senders along with the forwards flag.
 */
package app.chat.ui;

import android.app.Activity;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;

import java.util.Observer;

import app.sleeptimer.VoiceMessageSender;

import app.upload.FileSender;

import chat.shortvideo.ShortVideoSender;

import app.chat.util.Translator;

/**
 * 功能：Provide consistent message resending API
 * <br>
 */
public abstract class MessageResender
{
    /**
     * Plain resend without an observer; because forwards is false, only outgoing messages pass the
     * check below.
     */
    public static void resendMessage(Activity activity, int chatType
            , Message origin_message, String forwards_to_idOrGId, String forwards_nameOnContainer)
    {
        resendMessageWithObserver(activity, false, chatType, origin_message, forwards_to_idOrGId
                , forwards_nameOnContainer, null);
    }

    /**
     * 重发（或转发）消息操作。
     *
     * @param activity
     * @param forwards 是否为转发动作，true表示转发，false表示重发
     * @param chatType 聊天类型
     * @param old      原消息数据
     * @param to_uid   目标用户id
     * @param to_nike  目标用户昵称
     * @param observer 消息发送结果或重发进程的观察者
     */
    public static void resendMessageWithObserver(Activity activity, boolean forwards, int chatType, Message old, String to_uid
            , String to_nike, Observer observer)
    {
        // For example, an incoming text with forwards false fails this test and shows the
        // incomplete-data alert, while the same message with forwards true is sent as new text to
        // to_uid.
        if (old != null && (forwards || old.isOutgoing()))    //必须是自己发出的消息才能重发！
        {
            String oldContent = old.getText();
            switch (old.getMsgType())
            {
                // 发送文本
                case 0:
                    // A resend passes the original Message along, while a forward passes null in
                    // its place.
                    MessageSenderBase.sendText(activity, chatType
                            , to_uid, to_nike
                            , oldContent, forwards == true ? null : old, null, observer);
                    break;
                // 发送图片
                case 1:
                    PreviewAndSendActivity.sendImageMessage(activity
                            , forwards, to_uid, to_nike, chatType, oldContent, observer);
                    break;
                // 发送语音消息
                case 2:
                    VoiceMessageSender.sendVoice(activity
                            , forwards, to_uid, to_nike, chatType, oldContent, observer);
                    break;
                // 发送位置消息
                case 8:
                    // The location, contact, short-video and file cases cast getTextObject() to
                    // the meta class for their type, so that object must match the type code or a
                    // ClassCastException follows.
                    MessageSenderBase.sendLocation(activity, chatType
                            , to_uid, to_nike, (LocationMeta) old.getTextObject(), observer);
                    break;
                // 发送名片消息
                case 7:
                    MessageSenderBase.sendContact(activity, chatType
                            , to_uid, to_nike, (ContactMeta) old.getTextObject(), observer);
                    break;
                // 发送“拍摄”消息
                case 6:
                    // The short video is sent from its stored file path and MD5; a null FileMeta
                    // throws NullPointerException here.
                    FileMeta fileMetaOfShortVideo = (FileMeta) old.getTextObject();
                    ShortVideoSender.sendShortVideoWithCallback(activity
                            , forwards, to_uid, to_nike, chatType
                            , fileMetaOfShortVideo.getFilePath(), fileMetaOfShortVideo.getFileMd5(), observer);
                    break;
                // 发送文件消息
                case 5:
                    FileMeta fileMeta = (FileMeta) old.getTextObject();
                    FileSender.sendFile(activity
                            , forwards, to_uid, to_nike, chatType, fileMeta.getFilePath(), fileMeta.getFileMd5(), fileMeta.getFileLength(), observer);
                    break;
                case 4:
                    MessageSenderBase.sendRedEnvelope(activity, chatType
                            , to_uid, to_nike, oldContent, observer);
                    break;
                case 3:
                    MessageSenderBase.sendTransfer(activity, chatType
                            , to_uid, to_nike, oldContent, observer);
                    break;
                case 11:
                    MessageSenderBase.sendCard(activity, chatType
                            , to_uid, to_nike, oldContent, observer);
                    break;
                default:
                    // The alert names the action, forward or resend, and the unhandled type code;
                    // for example, a resend of type 9 shows the resend label together with "9".
                    String ssss = forwards ? Translator.translate(activity, "chat_forward") : Translator.translate(activity, "chat_resend");
                    WidgetUtils.showAlert(activity
                            , activity.getResources().getString(R.string.general_prompt)
                            , Translator.formatText(activity
                                    , "chat_unsupported_resend_type"
                                    , new Object[]{ssss
                                    , String.valueOf(old.getMsgType())}));
                    break;
            }
        }
        else
        {
            //当原消息数据不符合重发条件时
            String ssss = forwards ? Translator.translate(activity, "chat_forward") : Translator.translate(activity, "chat_resend");
            // Reached when the message is null, or when it is incoming and not being forwarded.
            WidgetUtils.showAlert(activity
                    , activity.getResources().getString(R.string.general_prompt)
                    , Translator.formatText(activity, "chat_incomplete_resend_data", new Object[]{ssss}));
        }
    }
}
