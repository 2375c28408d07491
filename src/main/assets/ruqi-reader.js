// Evaluated first on the signed-in Noor page: Ruqi.read() returns the class rosters that the page
// shows. Each table whose header has a name column is one class, titled by its caption or else by
// the nearest heading before it; each row with a name is a student, with the id number where the
// table has a column for it.
Ruqi.read = function () {
  function title(table) {
    if (table.caption && Ruqi.text(table.caption)) return Ruqi.text(table.caption);
    for (var e = table; e && e !== document.body; e = e.previousElementSibling || e.parentElement) {
      if (e !== table && /^(H[1-6]|LEGEND)$/.test(e.tagName)) return Ruqi.text(e);
    }
    return '';
  }
  var classes = [], tables = document.querySelectorAll('table');
  for (var i = 0; i < tables.length; i++) {
    var rows = tables[i].rows, nameCol = -1, idCol = -1;
    if (!rows.length) continue;
    for (var c = 0; c < rows[0].cells.length; c++) {
      var h = Ruqi.text(rows[0].cells[c]);
      if (nameCol < 0 && /اسم/.test(h)) nameCol = c;
      else if (idCol < 0 && /هوية|السجل|الإقامة/.test(h)) idCol = c;
    }
    if (nameCol < 0) continue;
    var students = [];
    for (var r = 1; r < rows.length; r++) {
      var cells = rows[r].cells, name = cells[nameCol] ? Ruqi.text(cells[nameCol]) : '';
      if (!name) continue;
      var student = { name: name }, id = idCol >= 0 && cells[idCol] ? Ruqi.text(cells[idCol]) : '';
      if (id) student.id = id;
      students.push(student);
    }
    classes.push({ title: title(tables[i]), students: students });
  }
  return classes;
};
