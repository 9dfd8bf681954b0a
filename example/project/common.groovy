// Fragment des Wurzelprojekts.
cleanup('tidy') { println 'Projekt fertig' }
