// Stand-in for the relay server, which can't be had here. It also plays the paired desktop
// bridge: instead of running a coding agent it answers each instruction with a short turn of
// its own. Not the real server; for tests and tries on this machine only.
//
//   node stubs/relay.js [PORT]      listens on 127.0.0.1:PORT (0 or none: a free port)
//   RELAY_PAIR     the bridge's pair code (default sjt-dev-pair)
//   RELAY_PROJECT  the bridge's project name (default demo)
//   RELAY_STEP_MS  delay between the events of a turn (default 400)
// Lines on standard input: "bridge off", "bridge on", "project NAME".
'use strict';
const { WebSocketServer } = require('ws');
const readline = require('readline');

const bridgeCode = process.env.RELAY_PAIR || 'sjt-dev-pair';
const stepMs = Number(process.env.RELAY_STEP_MS || 400);
let project = process.env.RELAY_PROJECT || 'demo';
let bridgeOnline = true;
let seq = 0;
const histories = new Map(); // pair code -> events, oldest first
const turns = new Map(); // pair code -> { cut: null | 'stopping' | 'error' }

const history = (code) => histories.get(code) || histories.set(code, []).get(code);
const sleep = (ms) => new Promise((resolve) => setTimeout(resolve, ms));

const wss = new WebSocketServer({ host: '127.0.0.1', port: Number(process.argv[2] || 0) });
wss.on('listening', () => console.log(`relay stand-in listening on 127.0.0.1:${wss.address().port}`));

function send(ws, ev) {
  if (ws.readyState === ws.OPEN) ws.send(JSON.stringify(ev));
}

// Sends an event to every phone of the pair code; chat events are also kept in its history.
function broadcast(code, ev, keep = true) {
  if (keep) history(code).push(ev);
  for (const ws of wss.clients) if (ws.pairCode === code) send(ws, ev);
}

function reply(text) {
  const bullets = text.split('\n').filter((l) => l.trim()).map((l) => `- ${l.trim()}`);
  return ['## 已收到', ...bullets, '```text', text, '```'].join('\n');
}

async function runTurn(code, text) {
  const turn = { cut: null };
  turns.set(code, turn);
  const n = ++seq;
  const full = reply(text);
  const title = `Read: ${text.trim().split(/\s+/)[0]}`;
  const events = [
    { type: 'chat.user', id: `u${n}`, text },
    { type: 'chat.status', state: 'running' },
    { type: 'chat.step', id: `s${n}`, title, status: 'running' },
    { type: 'chat.step', id: `s${n}`, title, status: 'done' },
    { type: 'chat.assistant', id: `a${n}`, text: full.slice(0, Math.ceil(full.length / 2)), done: false },
    { type: 'chat.assistant', id: `a${n}`, text: full, done: true },
  ];
  for (const ev of events) {
    if (turn.cut) break;
    broadcast(code, ev);
    await sleep(stepMs);
  }
  if (turn.cut === 'stopping') {
    broadcast(code, { type: 'chat.status', state: 'stopping' });
    await sleep(stepMs);
  }
  // A turn cut off by the bridge going away ends in error, any other in idle.
  broadcast(code, { type: 'chat.status', state: turn.cut === 'error' ? 'error' : 'idle' });
  turns.delete(code);
}

wss.on('connection', (ws) => {
  ws.on('message', (data) => {
    let msg;
    try {
      msg = JSON.parse(String(data));
    } catch {
      return send(ws, { type: 'chat.error', code: '4400', message: 'bad_json' });
    }
    const code = ws.pairCode;
    switch (msg.type) {
      case 'hello': {
        ws.pairCode = String(msg.pairCode || '');
        const mine = ws.pairCode === bridgeCode;
        send(ws, { type: 'hello.ok', bridgeOnline: mine && bridgeOnline, project: { name: mine ? project : '' } });
        send(ws, { type: 'chat.history', events: history(ws.pairCode) });
        break;
      }
      case 'chat.send':
        if (code !== bridgeCode || !bridgeOnline) {
          send(ws, { type: 'chat.error', code: '4404', message: 'bridge_offline' });
        } else if (turns.has(code)) {
          send(ws, { type: 'chat.error', code: '4409', message: 'busy' });
        } else {
          runTurn(code, String(msg.text || ''));
        }
        break;
      case 'chat.stop':
        if (turns.has(code)) turns.get(code).cut = 'stopping';
        break;
      case 'chat.clear':
        histories.set(code, []);
        broadcast(code, { type: 'chat.cleared' }, false);
        break;
      default:
        send(ws, { type: 'chat.error', code: '4500', message: 'unknown_type' });
    }
  });
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  const [cmd, ...rest] = line.trim().split(/\s+/);
  if (cmd === 'bridge' && (rest[0] === 'on' || rest[0] === 'off')) {
    bridgeOnline = rest[0] === 'on';
    if (!bridgeOnline && turns.has(bridgeCode)) turns.get(bridgeCode).cut = 'error';
    broadcast(bridgeCode, { type: 'presence.bridge', online: bridgeOnline }, false);
  } else if (cmd === 'project' && rest.length) {
    project = rest.join(' ');
    histories.set(bridgeCode, []);
    broadcast(bridgeCode, { type: 'project.updated', name: project }, false);
  }
});
