// Fragment: ein Task, den job.groovy verwendet.
task('bonus', Sum) {
    values = [10, 20]
}
