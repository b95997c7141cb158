package cz.dalvovan.mobile

internal suspend fun MobileViewModel.openForm(previous: Form?, kind: String) {
    try {
        previous?.let { repo.saveDraft(it.kind, it.json()) }
        setForm(restore(kind))
        // distinctBy keeps the first entry, so company customers win on duplicate ids.
        setContacts((company.customers + repo.customers()).distinctBy { it.id })
        if (kind == "UC") setProductSales30d(repo.productSales30d())
        setPage("form")
        setError(null)
    } catch (error: Exception) {
        setError(error.message)
        // On failure, pos mode falls back to setup and other modes go home.
        setPage(if (mode == "pos") "setup" else "home")
    } finally {
        setBusy(false)
    }
}
