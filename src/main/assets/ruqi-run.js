// Evaluated right after ruqi-reader.js: runs the reader and reports to the app, progress while it
// works, then done with the rosters as JSON text in box, or error with a short message.
(function () {
  try {
    Ruqi.post({ t: 'progress', step: 'جارٍ قراءة قوائم الفصول…' });
    var classes = Ruqi.read();
    if (!classes.length) {
      Ruqi.post({ t: 'error', msg: 'لا توجد قائمة فصل في هذه الصفحة؛ افتح قائمة الطلاب في نور ثم أعد المحاولة.' });
      return;
    }
    Ruqi.post({ t: 'done', box: JSON.stringify(classes) });
  } catch (e) {
    Ruqi.post({ t: 'error', msg: 'تعذّرت قراءة الصفحة: ' + e.message });
  }
})();
