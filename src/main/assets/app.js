'use strict';

var bridge = window.NaliAndroid;
var handlers = {};
var nextId = 0;
var learning = readHistory(localStorage.getItem('nali-history')) || [];

function $(id) { return document.getElementById(id); }

function say(text) { $('status').textContent = text || ''; }

// Posts {requestId, method, payload} to MainActivity; onEvent gets each nali-native event for it.
function call(method, payload, onEvent) {
  var requestId = method + '-' + Date.now() + '-' + (++nextId);
  handlers[requestId] = onEvent || function () {};
  bridge.postMessage(JSON.stringify({ requestId: requestId, method: method, payload: payload }));
}

window.addEventListener('nali-native', function (event) {
  var detail = event.detail || {};
  var onEvent = handlers[detail.requestId];
  if (!onEvent) return;
  if (detail.event === 'error') say(detail.error && detail.error.message);
  if (detail.event === 'end' || detail.event === 'error') delete handlers[detail.requestId];
  onEvent(detail);
});

window.addEventListener('nali-back', function (event) {
  if ($('settings').hidden) return;
  $('settings').hidden = true;
  event.preventDefault();
});

function readHistory(text) {
  try {
    var items = JSON.parse(text);
    if (!Array.isArray(items)) return null;
    for (var i = 0; i < items.length; i++) {
      if (!items[i] || typeof items[i].reply !== 'string') return null;
    }
    return items;
  } catch (error) {
    return null;
  }
}

function showHistory() {
  localStorage.setItem('nali-history', JSON.stringify(learning));
  var list = $('history');
  list.textContent = '';
  learning.forEach(function (item) {
    var entry = document.createElement('li');
    entry.textContent = (item.sentence ? item.sentence + ' → ' : '') + item.reply;
    list.appendChild(entry);
  });
}

function running(start, stop, active) {
  $(start).disabled = active;
  $(stop).disabled = !active;
}

function setAvailable(capabilities) {
  $('listen').disabled = !capabilities.speechRecognition;
  $('play').disabled = !capabilities.tts;
  $('export').disabled = !capabilities.backup;
  if (!capabilities.speechRecognition) say('Voice input is unavailable. You can type your reply.');
}

$('play').onclick = function () {
  say('');
  running('play', 'stop-play', true);
  call('speak', { text: $('sentence').value, lang: $('lang').value, rate: 0.8 }, function (detail) {
    if (detail.event === 'end' || detail.event === 'error') running('play', 'stop-play', false);
  });
};
$('stop-play').onclick = function () { call('stopSpeaking', {}); };

$('listen').onclick = function () {
  say('');
  running('listen', 'stop-listen', true);
  call('listen', { lang: $('lang').value }, function (detail) {
    if (detail.event === 'start') say('Listening…');
    if (detail.event === 'result') $('reply').value = detail.data.text;
    if (detail.event === 'end') say('');
    if (detail.event === 'end' || detail.event === 'error') running('listen', 'stop-listen', false);
  });
};
$('stop-listen').onclick = function () { call('stopListening', {}); };

$('save').onclick = function () {
  var reply = $('reply').value.trim();
  if (!reply) return say('Type or speak a reply first.');
  learning.push({ lang: $('lang').value, sentence: $('sentence').value, reply: reply, time: new Date().toISOString() });
  $('reply').value = '';
  showHistory();
};

$('open-settings').onclick = function () { $('settings').hidden = false; };
$('close-settings').onclick = function () { $('settings').hidden = true; };

$('export').onclick = function () {
  var content = JSON.stringify(learning);
  call('saveBackup', { filename: 'nali-backup.json', content: content }, function (detail) {
    if (detail.event === 'result' && detail.data.saved) say('Backup saved as ' + detail.data.filename + '.');
    if (detail.event === 'end') say('Backup not saved.');
  });
};

$('import').onchange = function () {
  var file = this.files[0];
  if (!file) return;
  var reader = new FileReader();
  reader.onload = function () {
    var items = readHistory(reader.result);
    if (!items) return say('That file is not a Nali backup. Your history is unchanged.');
    learning = items;
    showHistory();
    say('Backup imported.');
  };
  reader.onerror = function () { say('The file could not be read.'); };
  reader.readAsText(file);
  this.value = '';
};

showHistory();
if (bridge) {
  call('capabilities', {}, function (detail) {
    if (detail.event === 'result') setAvailable(detail.data);
  });
} else {
  setAvailable({ speechRecognition: false, tts: false, backup: false });
  say('Voice and backup saving are unavailable. You can type your reply.');
}
