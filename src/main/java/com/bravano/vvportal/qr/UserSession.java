/*
 * Serializable user record that a single constructor with seventeen arguments fills all at once.
 * isVisitor is its only logic, and every field stays public and writable afterwards.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

/**
 * A signed-in (or guest) user. For a third-party session that is not bound yet, userType is the
 * login type (3 QQ, 4 WeChat open id, 5 WeChat union id) and token holds the open id.
 */
public class UserSession implements Serializable {

    public int userId;
    /**
     * 1 marks a guest account, as handed out by the guest-user request.
     */
    public int userType;
    public int sex;
    public long birthday;
    public double balance;
    public String userIdentifier;
    public String token;
    public String nickname;
    public String unionId;
    public String phone;
    public String email;
    public String headUrl;
    public int province;
    public int city;
    public long expireTime;
    public int grade;
    public String studentNumber;

    /**
     * The arguments are positional and several share a type (ints, longs, Strings), so swapping
     * two of the same type still compiles but fills the wrong fields; callers must keep this
     * order.
     */
    public UserSession(int userId, int userType, int sex, long birthday, double balance,
                       String userIdentifier, String token, String nickname, String unionId,
                       String phone, String email, String headUrl, int province, int city,
                       long expireTime, int grade, String studentNumber) {
        this.userId = userId;
        this.userType = userType;
        this.sex = sex;
        this.birthday = birthday;
        this.balance = balance;
        this.userIdentifier = userIdentifier;
        this.token = token;
        this.nickname = nickname;
        this.unionId = unionId;
        this.phone = phone;
        this.email = email;
        this.headUrl = headUrl;
        this.province = province;
        this.city = city;
        this.expireTime = expireTime;
        this.grade = grade;
        this.studentNumber = studentNumber;
    }

    /**
     * Only userType 1 counts, so unbound third-party sessions of type 3, 4 or 5 are not visitors.
     */
    public boolean isVisitor() {
        return userType == 1;
    }
}
