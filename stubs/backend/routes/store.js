// The store, search and personal paths: pages with their columns, series and books (with
// lessons), purchases, services, messages, search keywords, scanned items and activation codes,
// all from data/store.json; purchases (an activation adds one), actions and forms change as
// requests ask.
'use strict';
module.exports = (api) => {
  const { db } = api;
  // The app's own refusal codes (qr/QrResult names their messages).
  const CODE_INVALID = 90002, NO_ITEM = 90003;

  const book = (id) => db.books.find((b) => b.bookId === Number(id));
  const series = (id) => db.series.find((s) => s.seriesId === Number(id));
  // A book by its id or its identifier.
  const findBook = (id, identifier) => db.books.find((x) => x.bookId === Number(id) || x.identifier === identifier);
  // Series with the books they hold.
  const withBooks = (list) => ({ series: list, books: list.flatMap((s) => s.bookIds.map(book).filter(Boolean)) });
  const mine = (user, m) => m.userId === undefined || m.userId === user.userId;
  const messages = (r) => db.messages.filter((m) => m.type === Number(r.query.type) && mine(api.needUser(r), m))
    .sort((a, b) => b.time - a.time);

  api.post('/store/page', (r) => {
    const page = db.pages.find((p) => String(p.pageId) === String(r.dt.pageId) && String(p.appId) === String(r.dt.relOtherAppId));
    if (!page) throw new api.Refusal(api.BAD_REQUEST, 'no such page');
    const ids = [...new Set(page.channels.flatMap((c) => c.seriesIds))];
    return Object.assign({ pageId: page.pageId, name: page.name, channels: page.channels, categories: page.categories },
      withBooks(ids.map(series).filter(Boolean)));
  });

  // dt.series: series ids, comma-separated.
  api.post('/store/more', (r) => withBooks(String(r.dt.series || '').split(',').map(series).filter(Boolean)));

  // The user's purchases after dt.time (Unix seconds), with the names and covers of what was bought.
  api.post('/user/buy_list', (r) => {
    const user = api.needUser(r);
    return db.purchases.filter((p) => p.userId === user.userId && p.time > Number(r.dt.time || 0)).map((p) => {
      const item = p.itemType === 2 ? series(p.itemId) : book(p.itemId);
      return { itemId: p.itemId, itemType: p.itemType, companyId: item.companyId, name: item.name, cover: item.cover,
        price: p.price, time: p.time };
    });
  });

  // dt.account names the navigation entry, dt.action what was done there.
  api.post('/personal/action', (r) => {
    db.actions.push({ userId: api.needUser(r).userId, nav: r.dt.account, action: Number(r.dt.action) });
    return null;
  });

  api.post('/service/status', (r) => {
    api.needUser(r);
    return db.services.filter((s) => s.nav === r.query.nav && s.serviceType === Number(r.query.type))
      .map(({ serviceId, seriesId, webUrlId, order }) => ({ serviceId, seriesId, webUrlId, order }));
  });

  // dt.itemData: the form's fields as a JSON object.
  api.post('/personal/form', (r) => {
    const user = api.needUser(r);
    let fields;
    try {
      fields = JSON.parse(r.dt.itemData);
    } catch (e) {
      fields = null;
    }
    if (!fields || typeof fields !== 'object') throw new api.Refusal(api.BAD_REQUEST, 'no form fields');
    db.forms.push({ userId: user.userId, nav: r.query.nav, fields });
    return null;
  });

  // All messages of query.type for the user, newest first; /message/data only those after dt.time.
  api.post('/message/list', messages);
  api.post('/message/data', (r) => messages(r).filter((m) => m.time > Number(r.dt.time || 0)));

  // The books whose name, author or intro holds any of the words of dt.keyword.
  api.post('/search', (r) => {
    const words = String(r.dt.keyword || '').toLowerCase().split(/\s+/).filter(Boolean);
    return db.books.filter((b) => words.some((w) => [b.name, b.author, b.intro].some((t) => t.toLowerCase().includes(w))));
  });

  api.post('/search/keywords', (r) => db.keywords[String(r.query.locale || '').slice(0, 2)] || db.keywords.zh);

  // A scanned item: a book (itemType 1) or a series (2), by id or identifier.
  api.post('/item/info', (r) => {
    const { itemType, itemId, itemIdentifier } = r.dt;
    if (Number(itemType) === 2) {
      const s = db.series.find((x) => x.seriesId === Number(itemId) || x.identifier === itemIdentifier);
      if (s) return withBooks([s]);
    } else {
      const b = findBook(itemId, itemIdentifier);
      if (b) return { books: [b] };
    }
    throw new api.Refusal(NO_ITEM, 'no such item');
  });

  api.post('/book/info', (r) => {
    const b = findBook(r.dt.bookId, r.dt.bookIdentifier);
    if (!b) throw new api.Refusal(NO_ITEM, 'no such book');
    return b;
  });

  // An activation code buys its book for the user.
  api.post('/user/activate', (r) => {
    const user = api.needUser(r);
    const code = db.activationCodes.find((c) => c.code === r.dt.code);
    if (!code) throw new api.Refusal(CODE_INVALID, 'no such code');
    db.purchases.push({ userId: user.userId, itemId: code.bookId, itemType: 1, price: 0, time: Math.floor(Date.now() / 1000) });
    return { bookId: code.bookId };
  });
};
