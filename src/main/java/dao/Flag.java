/*
 * Holds one boolean send result, set and read through plain accessors.
 */
package dao;

/**
 * 发送结果标志
 *
 */
public class Flag {

	private boolean flag;

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean getFlag() {
		return flag;
	}
}
