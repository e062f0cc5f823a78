// Registration at start: app info, the device token, the guest user and the statistic settings.
'use strict';
module.exports = (api) => {
  const { db } = api;

  // The resource baseUrl points at this server, as the app reached it.
  api.post('/app/info', (r) => Object.assign({}, db.appInfo, {
    token: api.isIssuedToken(r.headers['x-tk']) ? r.headers['x-tk'] : api.issueToken(r.headers['x-no']),
    baseUrl: 'http://' + r.headers.host + '/res',
  }), true);

  // dt.token is the device token that the app made; the answer is the app's token from now on.
  api.post('/app/token', (r) => {
    if (!r.dt.token) throw new api.Refusal(api.BAD_REQUEST, 'no device token');
    return { token: api.issueToken(r.dt.token) };
  }, true);

  api.post('/user/guest', (r) => {
    const userId = api.nextUserId();
    const guest = { userId, userType: 1, userIdentifier: 'guest' + userId, nickname: 'guest' + userId, token: r.headers['x-tk'] };
    db.users.push(guest);
    return api.publicUser(guest);
  });

  api.post('/stat/config', () => db.statConfig, true);

  // Each setting expires ttl seconds from now.
  api.post('/stat/access', () => db.statAccess.map((s) => ({ type: s.type, expireTime: Math.floor(Date.now() / 1000) + s.ttl })), true);
};
