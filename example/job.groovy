// Beispiel-Job: summiert Zahlen aus der Konfiguration und aus data/in.csv.
parameter 'greeting', 'Hallo'
parameter 'extra', '0'

apply from: 'common.groovy'

def sum = task('sum', Sum) {
    values = [1, 2, 3, ctx.parameter('extra') as int]
    source = file('data/in.csv')
}

task('report', dependsOn: [sum, 'bonus'], when: { ctx.parameter('greeting') != '' }) {
    println "${ctx.parameter('greeting')}: ${ctx.result('sum').total} und ${ctx.result('bonus').total}"
    ctx.result('sum').total + ctx.result('bonus').total
}

cleanup('tidy') { println 'fertig' }
