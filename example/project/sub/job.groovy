parameter 'offset', '0'

task('load', Sum) {
    values = [ctx.parameter('offset') as int]
    source = file('data.csv')
}
