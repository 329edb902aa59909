/*
 * Builds a drawable resource name from a device short name and looks it up as a field of the
 * generated R.drawable class by reflection. When the name is null or no such field exists, it
 * returns the default device image instead.
 */
package display;

import com.selsatec.chat.R;

/**
 * 商城商品（设备）图片与价格显示的辅助：按设备简称找到对应的图片资源。
 */
public class DeviceImageResolver
{
	/** 商城价格前显示的货币符号 */
	public final static String CURRENCY = "¥";

	/**
	 * 设备简称对应的图片为 drawable/common_mall_device_&lt;简称&gt;（简称转小写，字母数字以外的字符换成“_”），
	 * 没有该图片时用默认图片。
	 *
	 * @param deviceShortName 设备简称
	 * @return 图片资源id
	 */
	public static int getImageResource(String deviceShortName)
	{
		if(deviceShortName != null)
		{
			// Lower-cases the name and turns every character outside a-z and 0-9 into "_", so
			// "AB-12" becomes common_mall_device_ab_12.
			String name = "common_mall_device_" + deviceShortName.toLowerCase().replaceAll("[^a-z0-9]", "_");
			try
			{
				// A missing field throws, and the catch below sends control on to the default
				// image.
				return R.drawable.class.getField(name).getInt(null);
			}
			catch (Exception e)
			{
				// 没有该设备的图片
			}
		}
		return R.drawable.common_mall_device_default;
	}
}
