// The books' lesson files under the app's resource baseUrl (http://<host>/res), whole or by Range,
// from files/. A big PDF has a page map beside it: its name plus ".map".
'use strict';
const fs = require('fs');
const path = require('path');
module.exports = (api) => {
  for (const name of fs.readdirSync(path.join(__dirname, '..', 'files'))) api.get('/res/' + name, (r) => api.sendFile(r, name));
};
