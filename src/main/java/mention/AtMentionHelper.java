/*
 * Tracks @-mentions in a group chat input; the owner forwards its TextWatcher calls here. Typing a
 * single "@" records its position and opens the member picker, whose result goes through
 * handlePickResult to insertMention, which records the member and has the listener insert the
 * text. A backspace over a mention's trailing space is spotted in beforeTextChanged and completed
 * in onTextChanged by asking the listener to delete the whole mention. The editing flag makes the
 * watcher ignore the listener's own edits.
 */
package mention;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.widget.EditText;

import com.selsatec.chat.logic.chat_root.BaseChatAdapter;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.main.MentionSelectFlutterActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 群聊输入框中的@提及：输入“@”时打开群成员选择（请求码1013），选中后插入“@昵称 ”，
 * 记下被@的成员uid（@全体成员为"0"）；用退格删除提及末尾的空格时整个提及一并删除。
 */
public class AtMentionHelper
{
	/** 选择要@的群成员的请求码 */
	public static final int REQUEST_CODE = 1013;

	private final Activity activity;
	private final String gid;
	private final ArrayList<Mention> mentions = new ArrayList<Mention>();
	private AtMentionListener listener = null;
	/** 由本类插入/删除文字时不响应输入变化 */
	private boolean editing = false;
	/** 光标前刚输入“@”的位置 */
	private int atPos = -1;
	/** 退格将要删掉其末尾空格的提及 */
	private Mention deleting = null;

	public AtMentionHelper(Activity activity, String gid)
	{
		this.activity = activity;
		this.gid = gid;
	}

	public void setListener(AtMentionListener listener)
	{
		this.listener = listener;
	}

	/** @return 被@成员的uid列表 */
	public ArrayList<String> getMentionedUsers()
	{
		ArrayList<String> uids = new ArrayList<String>();
		for (Mention m : mentions)
			if (!uids.contains(m.uid))
				uids.add(m.uid);
		return uids;
	}

	public void clear()
	{
		mentions.clear();
		atPos = -1;
		deleting = null;
	}

	/**
	 * 打开群成员选择界面。
	 *
	 * @param needInsertAt 选中后是否需要插入“@”（输入框里已输入“@”时为false）
	 */
	public void showMemberPicker(boolean needInsertAt)
	{
		activity.startActivityForResult(MentionSelectFlutterActivity.createIntent(activity, gid, needInsertAt), REQUEST_CODE);
	}

	/** 处理群成员选择界面返回的结果：在光标处插入提及。 */
	public void handlePickResult(Activity activity, BaseChatAdapter adapter, String gid, Intent data)
	{
		if (data == null)
			return;
		TargetEntity target = (TargetEntity) data.getSerializableExtra("selected_user");
		Object needInsertAt = data.getSerializableExtra("extra_obj");
		if (target == null || target.getTargetId() == null)
			return;
		// A missing or non-Boolean extra counts as true, so the "@" is inserted.
		boolean insertAt = needInsertAt instanceof Boolean ? (Boolean) needInsertAt : true;
		int pos;
		if (!insertAt && atPos >= 0)
			pos = atPos + 1;
		else if (activity.getCurrentFocus() instanceof EditText)
		{
			EditText input = (EditText) activity.getCurrentFocus();
			pos = input.getSelectionStart() >= 0 ? input.getSelectionStart() : input.length();
		}
		else
			return;
		// If atPos was lost, for example by clear, the "@" is inserted even when the picker asked
		// not to.
		insertMention(target.getTargetId(), target.getTargetName(), pos, insertAt || atPos < 0);
	}

	/**
	 * 插入一个提及。
	 *
	 * @param pos 插入位置；needInsertAt为false时其前一个字符应是已输入的“@”
	 * @param needInsertAt 是否同时插入“@”
	 */
	public void insertMention(String uid, String name, int pos, boolean needInsertAt)
	{
		String text = (needInsertAt ? "@" : "") + name + " ";
		mentions.add(new Mention(uid, name));
		atPos = -1;
		if (listener != null)
		{
			editing = true;
			try
			{
				// atTextLen is name length plus 2 whether or not the "@" is part of text; name
				// "Bob" gives 5 for both "@Bob " and "Bob ".
				listener.onInsertMention(text, pos, name.length() + 2);
			}
			finally
			{
				editing = false;
			}
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		deleting = null;
		if (editing || count != 1 || after != 0)
			return;
		// 退格删掉的是某个“@昵称 ”末尾的空格
		String text = s.toString();
		for (Mention m : mentions)
		{
			String token = "@" + m.name + " ";
			for (int i = text.indexOf(token); i >= 0; i = text.indexOf(token, i + 1))
			{
				// Example: in "hi @Bob x" the token "@Bob " starts at 3 and its space sits at
				// 3+5-1 = 7, so a backspace with start 7 marks Bob with pos 3.
				if (i + token.length() - 1 == start)
				{
					deleting = m;
					m.pos = i;
					return;
				}
			}
		}
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if (editing)
			return;
		if (deleting != null)
		{
			Mention m = deleting;
			deleting = null;
			mentions.remove(m);
			if (listener != null)
			{
				editing = true;
				try
				{
					listener.onDeleteMention(m.pos, m.name.length() + 2);
				}
				finally
				{
					editing = false;
				}
			}
		}
		else if (count == 1 && before == 0 && s.charAt(start) == '@')
		{
			atPos = start;
			showMemberPicker(false);
		}
	}

	/** 文字中已不存在的提及不再计入被@成员。 */
	public void afterTextChanged(Editable s)
	{
		if (editing)
			return;
		String text = s.toString();
		for (Iterator<Mention> it = mentions.iterator(); it.hasNext(); )
			if (!text.contains("@" + it.next().name))
				it.remove();
	}

	private static class Mention
	{
		final String uid;
		final String name;
		int pos;

		Mention(String uid, String name)
		{
			this.uid = uid;
			this.name = name;
		}
	}

	/** 插入/删除提及文字的回调（由输入框完成实际的文字修改）。 */
	public static abstract class AtMentionListener
	{
		/** 删除从atPos起长atTextLen的提及（其末尾空格已被删除）。 */
		public abstract void onDeleteMention(int atPos, int atTextLen);

		/** 在atPos处插入提及文字insertedText。 */
		public abstract void onInsertMention(String insertedText, int atPos, int atTextLen);
	}
}
