// WeChat's sign-in web API at wechat_api_base_url: an auth code (which the WeChat app would hand
// the app) is exchanged for an access token, and the token reads that WeChat user's profile. As
// WeChat's API does, it answers JSON as UTF-8 text with no charset, and errors as errcode/errmsg.
'use strict';
module.exports = (api) => {
  const { wechat } = api.db;
  // The access tokens issued, each to the open id of its user.
  const tokens = {};

  const reply = (body) => ({ status: 200, headers: { 'Content-Type': 'text/plain' }, body: JSON.stringify(body) });

  api.get('/sns/oauth2/access_token', (r) => {
    const q = r.query;
    if (q.appid !== wechat.appId || q.secret !== wechat.secret) return reply({ errcode: 40125, errmsg: 'invalid appsecret' });
    const user = wechat.users.find((u) => u.code === q.code);
    if (!user || q.grant_type !== 'authorization_code') return reply({ errcode: 40029, errmsg: 'invalid code' });
    const token = api.issueToken(user.openid);
    tokens[token] = user.openid;
    return reply({ access_token: token, expires_in: 7200, openid: user.openid, scope: 'snsapi_userinfo', unionid: user.unionid });
  });

  api.get('/sns/userinfo', (r) => {
    if (!r.query.openid || tokens[r.query.access_token] !== r.query.openid) return reply({ errcode: 40001, errmsg: 'invalid access_token' });
    const { code, ...profile } = wechat.users.find((u) => u.openid === r.query.openid);
    return reply(profile);
  });
};
