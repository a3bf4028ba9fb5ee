/*
 * A no-argument function object that returns false on every call.
 */
package uk.ac.mitedor.timetables2

internal object AlwaysFalseLambda : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }

}
