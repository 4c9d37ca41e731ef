// Stand-in for the app's server, which can't be had: it answers the JSON POSTs that
// Helpers/HttpHelper sends, keeps users, codes, transactions and balances in memory while it runs,
// and reads its deals and settings from deals.json beside it. Its SMS gateway prints each message.
// It serves each deal's image from images/ beside it, on GET /images/<name>.png.
// Start: node stubs/server/server.js   (PORT, default 8085, as in R.string.server_url;
// DAY_MS, the length of a day for keep tasks, default a real day)
'use strict';
const http = require('http');
const crypto = require('crypto');
const path = require('path');
const fs = require('fs');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'deals.json'), 'utf8'));
const port = Number(process.env.PORT || 8085);
const dayMs = Number(process.env.DAY_MS || 24 * 60 * 60 * 1000);

const codes = new Map();        // mobile -> OTP waiting for verification
const users = new Map();        // token -> user
const transactions = new Map(); // transaction id -> transaction

function findTask(taskId) {
  for (const deal of data.deals) {
    for (const task of deal.tasks) {
      if (task.id === taskId) return {deal, task};
    }
  }
  return null;
}

function addHistory(user, description, amount) {
  user.balance += amount;
  user.history.unshift({description, amount, created_at: new Date().toISOString()});
}

// A task's reward is paid once, when its transaction first completes.
function complete(user, transaction) {
  if (transaction.status === 'completed') return;
  transaction.status = 'completed';
  const {deal, task} = findTask(transaction.task);
  addHistory(user, deal.title + ': ' + task.title, task.cash_reward);
}

const routes = {
  status() {
    return [200, {status: 'success', message: '', grant_referral: data.grant_referral}];
  },

  otp(body) {
    if (!/^[0-9]{10}$/.test(body.mobile || '')) return [400, {status: 'invalid_mobile'}];
    const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
    codes.set(body.mobile, code);
    console.log('SMS to ' + body.mobile + ': OTP to verify your CashKing account is ' + code);
    return [200, {status: 'success'}];
  },

  verify(body) {
    if (!codes.has(body.mobile) || codes.get(body.mobile) !== body.otp) return [401, {status: 'invalid_otp'}];
    codes.delete(body.mobile);
    let user = [...users.values()].find(u => u.mobile === body.mobile);
    if (user) {
      users.delete(user.token);
    } else {
      user = {mobile: body.mobile, referral: crypto.randomBytes(3).toString('hex').toUpperCase(),
        referrals: 0, balance: 0, history: [], availed: new Set()};
      const owner = [...users.values()].find(u => u.referral === (body.referral || '').toUpperCase());
      if (owner) {
        owner.referrals++;
        addHistory(user, 'Sign up bonus', data.sign_up_bonus);
      }
    }
    user.token = crypto.randomUUID();
    user.firebaseToken = body.firebase_token;
    users.set(user.token, user);
    return [200, {status: 'success', token: user.token, referral: user.referral}];
  },

  deals(body, user) {
    return [200, {
      status: data.status,
      deals: data.deals.filter(deal => !user.availed.has(deal.id))
        .map(deal => ({...deal, image: 'http://127.0.0.1:' + port + '/' + deal.image})),
      balance: user.balance,
      history: user.history,
      referral_message: data.referral_message.replace('%d', user.referrals),
      referral_campaign: data.referral_campaign.replace('%s', user.referral),
    }];
  },

  avail(body, user) {
    const deal = data.deals.find(d => d.id === body.deal_id);
    if (!deal || user.availed.has(deal.id)) return [409, {status: 'refused'}];
    user.availed.add(deal.id);
    const list = deal.tasks.map(task => {
      const transaction = {id: crypto.randomUUID(), status: 'draft', task: task.id,
        attribute: task.type === 'install' ? task.url : task.type === 'review' ? task.attribute : null,
        mobile: user.mobile};
      transactions.set(transaction.id, transaction);
      return transaction;
    });
    return [200, {status: 'success', transactions: list.map(({mobile, ...t}) => t)}];
  },

  'task/update'(body, user, transaction) {
    if (body.status === 'completed') {
      complete(user, transaction);
    } else if (transaction.status !== 'completed') {
      transaction.status = body.status;
      if (body.status === 'pending' && !transaction.pendingSince) transaction.pendingSince = Date.now();
    }
    return [200, {status: 'success', attribute: transaction.attribute}];
  },

  'task/verify'(body, user, transaction) {
    if (transaction.status === 'pending') {
      const {task} = findTask(transaction.task);
      if (task.type === 'keep') {
        const daysLeft = Number(task.attribute) - Math.floor((Date.now() - transaction.pendingSince) / dayMs);
        if (daysLeft > 0) {
          transaction.attribute = String(daysLeft);
        } else {
          complete(user, transaction);
        }
      } else if (['review', 'open-app', 'open-link'].includes(task.type)) {
        complete(user, transaction);
      }
    }
    return [200, {status: transaction.status, attribute: transaction.attribute}];
  },

  redeem(body, user) {
    const amount = Number(body.amount);
    if (!Number.isInteger(amount) || amount <= 0 || amount > user.balance) {
      return [400, {status: 'refused', message: 'Redeem refused: your balance is ' + user.balance}];
    }
    addHistory(user, 'Redeemed to ' + body.mobile, -amount);
    return [200, {status: 'success', message: 'Redeem of ' + amount + ' to ' + body.mobile + ' accepted'}];
  },
};

function answer(route, body) {
  if (['status', 'otp', 'verify'].includes(route)) return routes[route](body);
  const user = users.get(body.token);
  if (!user) return [401, {status: 'logged_out'}];
  if (route.startsWith('task/')) {
    const transaction = transactions.get(body.transaction_id);
    if (!transaction || transaction.mobile !== user.mobile) return [404, {status: 'refused'}];
    return routes[route](body, user, transaction);
  }
  return routes[route](body, user);
}

http.createServer((req, res) => {
  let text = '';
  req.on('data', chunk => text += chunk);
  req.on('end', () => {
    const route = req.url.replace(/^\/+/, '');
    const image = /^images\/[a-z]+\.png$/.test(route) && path.join(__dirname, route);
    if (req.method === 'GET' && image && fs.existsSync(image)) {
      res.writeHead(200, {'Content-Type': 'image/png'});
      res.end(fs.readFileSync(image));
      return;
    }
    let code = 404, reply = {status: 'not_found'};
    if (req.method === 'POST' && Object.prototype.hasOwnProperty.call(routes, route)) {
      try {
        [code, reply] = answer(route, JSON.parse(text || '{}'));
      } catch (e) {
        [code, reply] = [400, {status: 'bad_request', message: e.message}];
      }
    }
    res.writeHead(code, {'Content-Type': 'application/json'});
    res.end(JSON.stringify(reply));
  });
}).listen(port, '127.0.0.1', () => console.log('Server stand-in listening on 127.0.0.1:' + port));
