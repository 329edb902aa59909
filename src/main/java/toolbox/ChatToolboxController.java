/*
 * Builds seven translated entries for the chat plus-menu and passes each tapped entry's id
 * unchanged to the subclass's onItemSelected.
 */
package toolbox;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.chat.toolbox.ToolboxController;
import app.chat.util.Translator;

/**
 * 临时聊天界面的“+”工具箱：拍照、相册、文件、小视频、位置、名片、群名片。
 */
public abstract class ChatToolboxController extends ToolboxController
{
	public ChatToolboxController(Activity activity, FrameLayout container)
	{
		super(activity, container);
	}

	@Override
	protected ArrayList createMenuItems()
	{
		// Entries are listed in the order they are added. The first createMenuItem argument is the
		// id later passed to onItemSelected: 1 to 4 and 6 to 8, with no 5, so a subclass switching
		// on id must use exactly these values.
		ArrayList items = new ArrayList();
		items.add(createMenuItem(1, Translator.translate(activity, "chat_plus_camera"), 1));
		items.add(createMenuItem(2, Translator.translate(activity, "chat_plus_photo"), 0));
		items.add(createMenuItem(3, Translator.translate(activity, "chat_plus_file"), 2));
		items.add(createMenuItem(4, Translator.translate(activity, "chat_plus_short_video"), 3));
		items.add(createMenuItem(6, Translator.translate(activity, "chat_plus_location"), 4));
		items.add(createMenuItem(7, Translator.translate(activity, "chat_plus_contact_card"), 5));
		items.add(createMenuItem(8, Translator.translate(activity, "chat_plus_group_card"), 6));
		return items;
	}

	@Override
	protected void onItemClick(int id)
	{
		onItemSelected(id);
	}

	/** 某一菜单项被选中。 */
	protected abstract void onItemSelected(int id);
}
