package de.ixsatro.ttf

class `TaskEditFragment$onClick$1$invokeSuspend$$inlined$withStarted$1`(private val fragment: TaskEditFragment) : () -> Unit {
    override fun invoke() {
        // Does nothing when detached from an activity, rather than throwing.
        fragment.activity?.onBackPressedDispatcher?.onBackPressed()
    }
}
