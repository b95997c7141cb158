package cz.dalvovan.mobile

private suspend fun MobileViewModel.settingsSave(previous: Form?) {
    // Keeps the open form as a draft before switching to setup; no form skips saving.
    previous?.let { repo.saveDraft(it.kind, it.json()) }
    setPage("setup")
}
