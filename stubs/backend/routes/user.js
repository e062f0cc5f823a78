// Accounts: login, register, password, profile edit, logout, and QQ / WeChat sign-in and binding.
// A member is signed in by phone, identifier or email with its password. A social account is found
// by its QQ open id (type 3), WeChat open id (type 4) or WeChat union id (type 5).
'use strict';
const WRONG_PASSWORD = 4005, ACCOUNT_TAKEN = 4006;
// The codes that account/task/ThirdPartyLoginHelper names for a social sign-in.
const NEED_BIND = 1216, UNKNOWN_SOCIAL_USER = 4013;
const SOCIAL_KEYS = { 3: 'qqOpenId', 4: 'wxOpenId', 5: 'unionId' };

module.exports = (api) => {
  const { db } = api;
  // The avatars sent with edits and social sign-ins, by user id.
  const heads = {};

  const byAccount = (account) => db.users.find((u) => u.password && account
    && [u.phone, u.userIdentifier, u.email].includes(account));

  const newMember = (fields) => {
    const userId = api.nextUserId();
    const user = Object.assign({ userId, userType: 2, userIdentifier: 'member' + userId }, fields);
    db.users.push(user);
    return user;
  };

  const keepHead = (r, user) => {
    const logo = r.files.logo;
    if (!logo) return;
    heads[user.userId] = logo.data;
    user.headUrl = 'http://' + r.headers.host + '/user/head?userId=' + user.userId;
  };

  // The social identity that a sign-in or bind request names: [key, value].
  const socialId = (dt) => {
    const key = SOCIAL_KEYS[Number(dt.userType)];
    const value = key === 'unionId' ? dt.unionId : dt.thirdUserToken;
    if (!key || !value) throw new api.Refusal(api.BAD_REQUEST, 'no social id');
    return [key, value];
  };

  api.post('/user/login', (r) => {
    const user = byAccount(r.dt.account);
    if (!user) throw new api.Refusal(api.NO_USER, 'no such account');
    if (user.password !== r.dt.password) throw new api.Refusal(WRONG_PASSWORD, 'wrong password');
    return api.publicUser(user);
  });

  api.post('/user/register', (r) => {
    const { account, password } = r.dt;
    if (!account || !password) throw new api.Refusal(api.BAD_REQUEST, 'account and password needed');
    if (db.users.some((u) => u.phone === account)) throw new api.Refusal(ACCOUNT_TAKEN, 'account taken');
    return api.publicUser(newMember({ phone: account, nickname: account, password }));
  });

  api.post('/user/password', (r) => {
    const user = api.needUser(r);
    if (user.phone !== r.dt.account || user.password !== r.dt.old) throw new api.Refusal(WRONG_PASSWORD, 'wrong password');
    user.password = r.dt.password;
    return null;
  });

  // One user-info field (or the avatar file) per request, as RequestParams.createRequest builds it.
  api.post('/user/edit', (r) => {
    const user = api.needUser(r);
    for (const key of ['birthday', 'province', 'sex']) {
      if (r.dt[key] !== undefined) user[key] = Number(r.dt[key]);
    }
    for (const key of ['nickname', 'studentNumber']) {
      if (r.dt[key] !== undefined) user[key] = r.dt[key];
    }
    keepHead(r, user);
    return api.publicUser(user);
  });

  api.get('/user/head', (r) => (heads[r.query.userId]
    ? { status: 200, headers: { 'Content-Type': 'image/png' }, body: heads[r.query.userId] }
    : { status: 404, body: '' }));

  api.post('/user/logout', (r) => {
    if (api.needUser(r).userType === 1) throw new api.Refusal(api.BAD_REQUEST, 'a guest cannot sign out');
    return null;
  });

  // A known social account with a phone signs in; one without a phone must bind one first; an
  // unknown one is refused with UNKNOWN_SOCIAL_USER, and the app asks for a phone to bind.
  api.post('/user/social_login', (r) => {
    const [key, value] = socialId(r.dt);
    const user = db.users.find((u) => u[key] === value);
    if (!user) throw new api.Refusal(UNKNOWN_SOCIAL_USER, 'unknown social user');
    if (!user.phone) throw new api.Refusal(NEED_BIND, 'bind a phone first');
    keepHead(r, user);
    return api.publicUser(user);
  });

  // Binds the social account to the member with phone pn, or makes that member. No SMS is sent
  // here, so a verification code, if one is sent, is not checked.
  api.post('/user/social_bind', (r) => {
    const [key, value] = socialId(r.dt);
    if (!r.dt.pn) throw new api.Refusal(api.BAD_REQUEST, 'no phone');
    const user = db.users.find((u) => u.phone === r.dt.pn)
      || newMember({ phone: r.dt.pn, nickname: r.dt.nickname, sex: Number(r.dt.sex), province: Number(r.dt.province) });
    user[key] = value;
    keepHead(r, user);
    return api.publicUser(user);
  });
};
