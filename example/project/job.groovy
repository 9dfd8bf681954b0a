apply from: 'common.groovy'

task('report', dependsOn: ':sub:load') {
    println "Geladen: ${ctx.result(':sub:load').total} aus ${ctx.result(':sub:load').count} Werten"
}
