/*
 * Supplies the emoji panel's entries from a fixed array of Unicode emoji characters. Each call
 * builds a fresh list, and each entry's id is its array index.
 */
package emoji;

import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情面板的表情列表（Unicode表情字符）。
 */
public class FaceProvider
{
	private static final String[] FACES = {
			"😀", "😁", "😂", "🤣", "😃", "😄", "😅", "😆", "😉", "😊", "😋", "😎", "😍", "😘",
			"😗", "😙", "😚", "🙂", "🤗", "🤩", "🤔", "🤨", "😐", "😑", "😶", "🙄", "😏", "😣",
			"😥", "😮", "🤐", "😯", "😪", "😫", "😴", "😌", "😛", "😜", "😝", "🤤", "😒", "😓",
			"😔", "😕", "🙃", "🤑", "😲", "🙁", "😖", "😞", "😟", "😤", "😢", "😭", "😦", "😧",
			"😨", "😩", "🤯", "😬", "😰", "😱", "😳", "🤪", "😵", "😡", "😠", "🤬", "😷", "🤒",
			"🤕", "🤢", "🤮", "🤧", "😇", "🤠", "🤡", "🤥", "🤫", "🤭", "🧐", "🤓", "👍", "👎",
			"👏", "🙏", "💪", "👌", "✌", "❤", "💔", "🌹", "🎉", "🔥", "☕", "🍺", "🎂", "🎁"};

	/** @return 表情列表的新副本（调用方会在末尾补空位） */
	public List<FaceEntity> getFaceList()
	{
		ArrayList<FaceEntity> list = new ArrayList<FaceEntity>();
		for (int i = 0; i < FACES.length; i++)
			list.add(new FaceEntity(String.valueOf(i), FACES[i], null));
		return list;
	}
}
