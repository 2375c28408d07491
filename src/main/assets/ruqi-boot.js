// Injected at the start of every Noor document: what ruqi-reader.js and ruqi-run.js share.
window.Ruqi = {
  // One message to the app, as JSON text through the RuqiNative bridge.
  post: function (o) { RuqiNative.postMessage(JSON.stringify(o)); },
  // An element's text with its white space folded.
  text: function (el) { return (el.textContent || '').replace(/\s+/g, ' ').trim(); }
};
