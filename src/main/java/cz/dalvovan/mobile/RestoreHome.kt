package cz.dalvovan.mobile

internal suspend fun MobileViewModel.restoreHome(previous: Form?) {
    try {
        // Saves the previous form as a draft before switching pages.
        previous?.let { repo.saveDraft(it.kind, it.json()) }
        setSaved(null)
        // In pos mode, a UC form is restored instead of going home.
        if (mode == "pos") {
            setForm(restore("UC"))
            setPage("form")
        } else {
            setForm(null)
            setPage("home")
        }
    } catch (error: Exception) {
        setError(error.message)
    } finally {
        setBusy(false)
    }
}
