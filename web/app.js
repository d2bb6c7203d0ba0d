'use strict';

const $ = (selector) => document.querySelector(selector);
let config = { services: [], destinations: [] };
let lastSpokenEvent = null;
let soundOn = false;
const speechQueue = [];
let speaking = false;

async function api(path, body) {
  const options = body === undefined ? {} : {
    method: 'POST',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify(body),
  };
  const response = await fetch(path, options);
  const data = await response.json().catch(() => ({}));
  if (!response.ok) throw new Error(data.error || 'Não foi possível falar com o servidor local.');
  return data;
}

async function playAudio(path) {
  const response = await fetch(path);
  if (!response.ok) {
    const data = await response.json().catch(() => ({}));
    throw new Error(data.error || 'Não foi possível tocar o áudio.');
  }
  const url = URL.createObjectURL(await response.blob());
  const audio = new Audio(url);
  await new Promise((resolve, reject) => {
    audio.onended = resolve;
    audio.onerror = () => reject(new Error('O navegador não conseguiu tocar o áudio.'));
    audio.play().catch(reject);
  });
  URL.revokeObjectURL(url);
}

function show(id, text, isError) {
  const element = $(id);
  element.textContent = text || '';
  element.classList.toggle('error', Boolean(isError));
}

// Runs an action and shows the text it returns, or its error message, in the given message line.
async function attempt(messageId, action) {
  try {
    show(messageId, await action());
  } catch (error) {
    show(messageId, error.message, true);
  }
}

function item(text, buttons, className) {
  const li = document.createElement('li');
  if (className) li.className = className;
  const span = document.createElement('span');
  span.textContent = text;
  li.append(span);
  for (const [label, onClick] of buttons) {
    const button = document.createElement('button');
    button.type = 'button';
    button.textContent = label;
    button.addEventListener('click', onClick);
    li.append(button);
  }
  return li;
}

function fillSelect(select, rows) {
  const current = select.value;
  select.replaceChildren(...rows.map((row) => new Option(row.name, row.id)));
  if (rows.some((row) => row.id === current)) select.value = current;
}

function serviceName(id) {
  const service = config.services.find((row) => row.id === id);
  return service ? service.name : id;
}

async function loadConfig() {
  config = await api('/api/config');
  const active = config.services.filter((row) => row.active);
  document.querySelectorAll('.active-services').forEach((select) => fillSelect(select, active));
  fillDestinations();
}

function fillDestinations() {
  const form = $('#call-form');
  const serviceId = form.serviceId.value;
  fillSelect(form.destinationId, config.destinations.filter((row) => row.active && row.serviceIds.includes(serviceId)));
}

// Recepção
$('#register-form').addEventListener('submit', (event) => {
  event.preventDefault();
  const form = event.target;
  show('#register-ticket', '');
  attempt('#register-message', async () => {
    const { ticket } = await api('/api/register', {
      name: form.elements.name.value, serviceId: form.serviceId.value, priority: form.priority.value,
    });
    show('#register-ticket', `Senha ${ticket.number} — ${ticket.name}`);
    form.elements.name.value = '';
    return 'Senha gerada.';
  });
});

// Atendimento
async function refreshAttendance() {
  const state = await api('/api/state');
  const form = $('#call-form');
  const serviceId = form.serviceId.value;
  const destinationId = form.destinationId.value;
  const called = state.tickets.filter((t) => t.status === 'called' && t.destinationId === destinationId);
  $('#called-list').replaceChildren(...called.map((t) => item(`${t.number} — ${t.name}`, [
    ['Repetir chamada', () => attempt('#call-message', async () => {
      await api('/api/recall', { ticketId: t.id });
      return `Chamada de ${t.number} repetida.`;
    })],
    ['Finalizar', () => attempt('#call-message', async () => {
      await api('/api/complete', { ticketId: t.id });
      await refreshAttendance();
      return `Atendimento de ${t.number} finalizado.`;
    })],
  ])));
  const waiting = state.tickets.filter((t) => t.status === 'waiting' && t.serviceId === serviceId);
  $('#waiting-list').replaceChildren(...waiting.map((t) => item(
    `${t.number} — ${t.name}${t.priority === 'preferencial' ? ' (preferencial)' : ''}`, [
      ['Cancelar', () => attempt('#call-message', async () => {
        await api('/api/cancel', { ticketId: t.id });
        await refreshAttendance();
        return `Senha ${t.number} cancelada.`;
      })],
    ])));
}

$('#call-form').serviceId.addEventListener('change', () => {
  fillDestinations();
  refresh('atendimento', refreshAttendance);
});
$('#call-form').destinationId.addEventListener('change', () => refresh('atendimento', refreshAttendance));
$('#call-form').addEventListener('submit', (event) => {
  event.preventDefault();
  const form = event.target;
  attempt('#call-message', async () => {
    const { ticket } = await api('/api/call-next', {
      serviceId: form.serviceId.value, destinationId: form.destinationId.value,
    });
    await refreshAttendance();
    return `Chamado: ${ticket.number} — ${ticket.name}.`;
  });
});

// Painel
async function refreshPanel() {
  const { calls } = await api('/api/display');
  const latest = calls[0];
  if (latest) {
    const big = document.createElement('strong');
    big.textContent = latest.number;
    $('#latest-call').replaceChildren(big, `${latest.name} — ${latest.destinationName}`);
  }
  $('#recent-calls').replaceChildren(...calls.slice(1).map((call) => item(
    `${call.number} — ${call.name} — ${call.destinationName}`, [])));
  // Calls already on the panel when it opens are not spoken again; only newer events are.
  const newest = latest ? latest.eventId : 0;
  if (lastSpokenEvent === null) lastSpokenEvent = newest;
  const fresh = calls.filter((call) => call.eventId > lastSpokenEvent).reverse();
  lastSpokenEvent = Math.max(lastSpokenEvent, newest);
  if (soundOn) {
    speechQueue.push(...fresh.map((call) => call.eventId));
    speakNext();
  }
}

async function speakNext() {
  if (speaking || speechQueue.length === 0) return;
  speaking = true;
  const eventId = speechQueue.shift();
  try {
    await playAudio(`/api/calls/audio?id=${eventId}`);
    show('#panel-message', '');
  } catch (error) {
    show('#panel-message', error.message, true);
  }
  speaking = false;
  speakNext();
}

$('#sound-button').addEventListener('click', (event) => {
  soundOn = !soundOn;
  event.target.textContent = soundOn ? 'Desativar som' : 'Ativar som';
});

// Cadastros
async function refreshAdmin() {
  await loadConfig();
  $('#service-list').replaceChildren(...config.services.map((s) => item(
    `${s.name} (${s.prefix})${s.active ? '' : ' — desativado'}`, [
      ['Editar', () => {
        const form = $('#service-form');
        form.elements.id.value = s.id;
        form.elements.name.value = s.name;
        form.prefix.value = s.prefix;
      }],
      [s.active ? 'Desativar' : 'Ativar', () => adminAction('/api/services/active', { id: s.id, active: !s.active })],
    ], s.active ? '' : 'inactive')));
  $('#destination-list').replaceChildren(...config.destinations.map((d) => item(
    `${d.name}: ${d.serviceIds.map(serviceName).join(', ')}${d.active ? '' : ' — desativado'}`, [
      ['Editar', () => {
        const form = $('#destination-form');
        form.elements.id.value = d.id;
        form.elements.name.value = d.name;
        form.querySelectorAll('[name=serviceIds]').forEach((box) => { box.checked = d.serviceIds.includes(box.value); });
      }],
      [d.active ? 'Desativar' : 'Ativar', () => adminAction('/api/destinations/active', { id: d.id, active: !d.active })],
    ], d.active ? '' : 'inactive')));
  $('#destination-services').replaceChildren(...config.services.map((s) => {
    const label = document.createElement('label');
    const box = document.createElement('input');
    box.type = 'checkbox';
    box.name = 'serviceIds';
    box.value = s.id;
    label.append(box, s.name);
    return label;
  }));
  const voice = await api('/api/voice');
  $('#voice-status').textContent = voice.configured
    ? `Voz local pronta (${voice.language}).`
    : 'Voz local não configurada: o pacote de voz está ausente ou incompleto.';
}

function adminAction(path, body, form) {
  return attempt('#admin-message', async () => {
    await api(path, body);
    if (form) form.reset();
    await refreshAdmin();
    return 'Cadastro salvo.';
  });
}

$('#service-form').addEventListener('submit', (event) => {
  event.preventDefault();
  const form = event.target;
  adminAction('/api/services', { id: form.elements.id.value || null, name: form.elements.name.value, prefix: form.prefix.value.toUpperCase() }, form);
});
$('#destination-form').addEventListener('submit', (event) => {
  event.preventDefault();
  const form = event.target;
  const serviceIds = [...form.querySelectorAll('[name=serviceIds]:checked')].map((box) => box.value);
  adminAction('/api/destinations', { id: form.elements.id.value || null, name: form.elements.name.value, serviceIds }, form);
});
$('#voice-test').addEventListener('click', () => {
  show('#admin-message', 'Preparando a voz...');
  attempt('#admin-message', async () => {
    await playAudio('/api/voice/test');
    return '';
  });
});

// Screens
const screens = { recepcao: loadConfig, atendimento: async () => { await loadConfig(); await refreshAttendance(); },
  painel: refreshPanel, cadastros: refreshAdmin };
const messages = { recepcao: '#register-message', atendimento: '#call-message', painel: '#panel-message', cadastros: '#admin-message' };

function currentScreen() {
  const name = location.hash.slice(1);
  return screens[name] ? name : 'inicio';
}

// Loads a screen's data and shows a failure in that screen's message line.
function refresh(name, load = screens[name]) {
  load().catch((error) => show(messages[name], error.message, true));
}

function openScreen() {
  const name = currentScreen();
  document.querySelectorAll('.screen').forEach((screen) => { screen.hidden = screen.id !== name; });
  if (screens[name]) refresh(name);
}

window.addEventListener('hashchange', openScreen);
openScreen();
// The attendance and panel screens follow changes made at other desks.
const live = { atendimento: refreshAttendance, painel: refreshPanel };
setInterval(() => {
  const name = currentScreen();
  if (live[name]) refresh(name, live[name]);
}, 2000);
