package app.face.core;

/**
 * 光线变化监听接口
 */
public
interface LightListener
{
	/**
	 * 当光线亮度变化时回调
	 * @param lux 当前亮度（单位：lux）
	 */
	void onLightChanged(float lux);
}
