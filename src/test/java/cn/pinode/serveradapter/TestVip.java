package cn.pinode.serveradapter;

import cn.pinode.serveradapter.model.LoginData;

/**
 * Test code only: puts sign-in data into the account stand-in; null signs out again.
 */
public class TestVip {
    public static void set(LoginData data) {
        UserCenter.getInstance(null).data = data;
    }
}
