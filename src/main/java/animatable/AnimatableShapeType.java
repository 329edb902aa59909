package animatable;

/**
 * 图形的形状类型（CircleShape 保存并原样返回，不读取其内容）。
 */
public class AnimatableShapeType {
}
