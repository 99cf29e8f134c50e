package de.ixsatro.ttf

class `TaskEditFragment$showDescriptionDialog$1$invokeSuspend$$inlined$withStarted$1`(private val fragment: TaskEditFragment) : () -> Unit {
    override fun invoke() {
        // The tag lets the dialog be found again in the child fragment manager.
        TaskEditFragment.DescriptionDialog().show(fragment.childFragmentManager, "te_description")
    }
}
