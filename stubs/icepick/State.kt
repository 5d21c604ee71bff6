// Stand-in for Icepick's @State (not served): marks a field as instance state; nothing reads it.
package icepick

@Target(AnnotationTarget.FIELD)
annotation class State
