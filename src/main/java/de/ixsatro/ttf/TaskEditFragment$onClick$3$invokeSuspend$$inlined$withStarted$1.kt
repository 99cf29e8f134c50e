package de.ixsatro.ttf

class `TaskEditFragment$onClick$3$invokeSuspend$$inlined$withStarted$1`(private val fragment: TaskEditFragment) : () -> Unit {
    override fun invoke() {
        // Same back navigation; a missing activity makes this a silent no-op.
        fragment.activity?.onBackPressedDispatcher?.onBackPressed()
    }
}
