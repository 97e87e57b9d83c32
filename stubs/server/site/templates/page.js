// Shared by the article and stream templates (loaded against the page's base URL): the signals the
// page sends to the app, and the calls the app makes (setFontSize, displayAd; loadArticle is the
// template's own).
var FONT_SIZES = [14, 16, 18, 21, 24];
var pendingSignals = [];

// The app intercepts every mln:// URL the page loads. Signals are sent one at a time so that a
// quick second one does not cancel the first.
function signal(name, params) {
  var query = [];
  for (var key in params) {
    query.push(encodeURIComponent(key) + '=' + encodeURIComponent(params[key]));
  }
  pendingSignals.push('mln://' + name + (query.length ? '?' + query.join('&') : ''));
  if (pendingSignals.length === 1) {
    setTimeout(sendNextSignal, 0);
  }
}

function sendNextSignal() {
  window.location.href = pendingSignals.shift();
  if (pendingSignals.length) {
    setTimeout(sendNextSignal, 50);
  }
}

function setFontSize(index) {
  document.body.style.fontSize = FONT_SIZES[index] + 'px';
}

function setText(id, text) {
  document.getElementById(id).textContent = text || '';
}

function mediaEntries(article, mediaClass) {
  var found = [];
  (article.media || []).forEach(function (item) {
    item.forEach(function (entry) {
      if (entry['class'] === mediaClass) {
        found.push(entry);
      }
    });
  });
  return found;
}

function withLinkId(url) {
  if (!linkId) {
    return url;
  }
  return url + (url.indexOf('?') < 0 ? '?' : '&') + 'linkid=' + encodeURIComponent(linkId);
}

function displayAd(ad) {
  var slot = document.getElementById('ad');
  slot.innerHTML = '';
  if (ad.imageUrl) {
    var image = document.createElement('img');
    image.src = ad.imageUrl;
    slot.appendChild(image);
  }
  var title = document.createElement('b');
  title.textContent = ad.adTitle;
  slot.appendChild(title);
  slot.appendChild(document.createTextNode(' ' + ad.adDesc));
  slot.onclick = function () {
    signal('ad/clicked', {id: ad.id});
  };
  slot.style.display = 'block';
  signal('ad/shown', {id: ad.id});
}

// Links open in the app: the article's video in its player, anything else in its browser.
document.addEventListener('click', function (event) {
  var link = event.target.closest('a');
  if (!link) {
    return;
  }
  event.preventDefault();
  if (link.hasAttribute('data-video')) {
    signal('open', {type: 'video'});
  } else if (link.hasAttribute('data-navigate')) {
    signal('navigate', {url: link.href});
  } else {
    signal('open', {type: 'link', url: withLinkId(link.href)});
  }
});

window.addEventListener('load', function () {
  signal('ready', {});
  signal('ad/ready', {});
});
