package cz.dalvovan.mobile

private suspend fun MobileViewModel.shareDocument(email: Boolean, record: LocalDocument) {
    var address: String? = null
    try {
        // An unparsable payload only drops the address; the document is still shared.
        if (email) address = runCatching { Form.parse(record.payload).email }.getOrNull()
        DocumentShare.open(getApplication(), record.number, api.documentPdf(record.id), address)
    } catch (failure: Exception) {
        setError(failure.message ?: "PDF dokladu se nepodařilo připravit.")
    } finally {
        // Busy is cleared whether sharing succeeded or failed.
        setBusy(false)
    }
}
