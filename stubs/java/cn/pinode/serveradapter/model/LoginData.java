// Stand-in for the account service's sign-in data: only whether the user is VIP.
package cn.pinode.serveradapter.model;

public class LoginData {
    private final boolean vip;

    public LoginData(boolean vip) { this.vip = vip; }

    public boolean isVip() { return vip; }
}
