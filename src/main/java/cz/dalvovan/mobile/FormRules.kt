/*
 * Validates and normalizes receipts (UC), invoices (FA) and expenses (EXP). Problems surface as
 * IllegalArgumentException with a Czech user message, from require or from date parsing. normalize
 * is the entry point; it calls total, vat and expenseVat and returns a corrected copy of the form.
 */
package cz.dalvovan.mobile

import java.time.LocalDate

object FormRules {
    /**
     * Expenses use their single price; other documents sum entry totals with addExact, so an
     * overflowing sum throws ArithmeticException instead of wrapping.
     */
    fun total(f: Form): Long = if (f.kind == "EXP") Money.cents(f.price) else f.entries.fold(0L) { acc, e -> Math.addExact(acc, e.total()) }

    /**
     * Returns the VAT part of a gross amount. Example: gross 12100 at 21% gives 12100 -
     * round(12100 / 1.21) = 12100 - 10000 = 2100. An override is read in currency units, with a
     * comma allowed, and rounded to cents; reverse charge gives zero.
     */
    fun vat(gross: Long, rate: Int, reverse: Boolean = false, override: String = ""): Long {
        require(rate in setOf(0, 12, 21)) { "Vyberte sazbu 21 %, 12 % nebo 0 %." }
        val amount = if (reverse) {
            0L
        } else if (override.isBlank()) {
            gross - Math.floor(gross / (1 + rate / 100.0) + .5).toLong()
        } else {
            val parsed = override.replace(',', '.').trim().toDoubleOrNull() ?: throw IllegalArgumentException("Zkontrolujte DPH z dokladu.")
            require(parsed.isFinite() && parsed >= 0) { "DPH nesmí být záporné." }
            Math.floor(parsed * 100 + .5).toLong()
        }
        // The result must lie in 0..gross, and a 0% rate allows no VAT, so an override of 5 on a
        // 0% row fails.
        require(amount in 0..gross && (rate != 0 || amount == 0L)) { "Zkontrolujte rozpis DPH." }
        return amount
    }

    fun expenseVat(f: Form): Long {
        // Only a VAT payer who records VAT from document details gets a nonzero amount.
        if (!f.payer || !f.documentDetails || !f.recordVat) return 0
        if (f.expenseTaxRegime == "reverse") {
            require(f.allowReverse) { "Přenesená povinnost není povolená." }
            return 0
        }
        val gross = Money.cents(f.price)
        require(f.vatRows.isNotEmpty()) { "Doplňte rozpis DPH." }
        val rows = f.vatRows.map {
            // A single row with a blank gross takes the whole expense price.
            val rowGross = if (it.gross.isBlank() && f.vatRows.size == 1) gross else Money.cents(it.gross)
            rowGross to vat(rowGross, it.rate, override = it.vat)
        }
        // Row grosses must add up exactly to the expense price; the returned VAT is the sum of
        // per-row VAT.
        require(rows.fold(0L) { sum, (g, _) -> sum + g } == gross) { "Částky v rozpisu DPH musí odpovídat celkové částce výdaje." }
        return rows.fold(0L) { sum, (_, value) -> sum + value }
    }

    fun normalize(f: Form, allowGenericName: Boolean = false): Form {
        // Fails on an invalid document date.
        LocalDate.parse(f.date)
        require(f.kind in setOf("UC", "FA", "EXP"))
        if (f.kind == "EXP") {
            require(f.name.isNotBlank()) { "Vyplňte, za co jste zaplatili." }
            Money.cents(f.price); require(f.method in setOf("cash", "bank", "card")) { "Vyberte zdroj výdaje." }
            // A company snapshot replaces the default categories with the first element of each
            // profile category pair.
            val expenseCategories = if (f.companySnapshot.isBlank()) categories
                else CompanyProfile.parse(f.companySnapshot, f.demoCompany).categories.map { it.first }
            require(f.category in expenseCategories) { "Vyberte kategorii výdaje." }
            if (f.documentDetails) {
                require(f.documentNumber.length <= 80 && f.supplierName.length <= 120 && f.supplierDic.length <= 30) { "Údaje z dokladu jsou příliš dlouhé." }
                if (f.payer && f.recordVat) {
                    if (f.duzp.isNotBlank()) LocalDate.parse(f.duzp)
                    expenseVat(f)
                }
            }
            // documentDetails stays set only for a VAT payer who records VAT.
            return f.copy(documentDetails = f.documentDetails && f.payer && f.recordVat)
        }
        val invoice = f.kind == "FA"
        require(!invoice || f.invoiceType in setOf("FA", "ZF")) { "Vyberte typ faktury." }
        require(f.customerMode in setOf("once", "named")) { "Vyberte způsob zadání zákazníka." }
        require(f.method in (if (invoice) setOf("cash", "card", "qr", "bank") else setOf("cash", "card", "qr"))) { "Vyberte způsob platby." }
        // allowGenericName builds entries with PosLogic.materialize instead of the form's own
        // items.
        val entries = if (allowGenericName) PosLogic.materialize(f) else f.items()
        require(entries.size in 1..100) { "Doklad musí obsahovat 1 až 100 položek." }
        entries.forEach { e ->
            e.total()
            // Stock-linked entries allow at most three decimal places; stripping trailing zeros
            // makes 1.500 count as one place.
            require(e.stockId.isBlank() || Money.qty(e.qty).stripTrailingZeros().scale() <= 3) { "Skladové množství může mít nejvýše tři desetinná místa." }
        }
        // Clears expense-only fields and fixes qty at 1. Bank transfer marks the payment context
        // as remote. Reverse charge is kept only on a payer's regular FA invoice where it is
        // allowed.
        val checkedForm = f.copy(
            documentNumber = "", qty = "1", supplierDic = "",
            entries = entries,
            paymentContext = if (f.method == "bank") "remote" else "onsite",
            reverseCharge = f.payer && f.allowReverse && invoice && f.invoiceType == "FA" && f.reverseCharge
        )
        // Demo companies skip the bank account check.
        if ((f.method == "bank" || f.method == "qr") && f.companySnapshot.isNotBlank() && !f.demoCompany)
            require(CompanyProfile.parse(f.companySnapshot, f.demoCompany).bank.isNotBlank()) { "Pro převod nebo QR platbu doplňte bankovní účet ve webovém ELTARu v Nastavení → Platby a počáteční stavy." }
        val gross = total(checkedForm)
        // The total must be at least 1 and at most 10_000_000_000.
        require(gross in 1..10_000_000_000) { "Zkontrolujte celkovou částku dokladu." }
        if (invoice) require(!LocalDate.parse(f.due).isBefore(LocalDate.parse(f.date))) { "Splatnost nesmí být před vystavením." }
        val namedCustomer = f.customerMode == "named" && f.customer.isNotBlank() && f.customer != "Jednorázový zákazník"
        if (invoice && f.method == "bank") require(namedCustomer) { "U faktury se splatností vyplňte odběratele." }
        if (f.payer) {
            // A ZF invoice may omit DUZP; every other payer document must have a parseable one.
            if (f.invoiceType != "ZF" || !invoice) LocalDate.parse(f.duzp)
            // Name and address are required for FA invoices, bank-paid invoices, totals above
            // 1_000_000, or reverse charge.
            if (invoice && (f.invoiceType == "FA" || f.method == "bank") || gross > 1_000_000 || checkedForm.reverseCharge)
                require(namedCustomer && f.address.isNotBlank()) { "Pro tento doklad vyplňte jméno nebo název a úplnou adresu zákazníka." }
            if (checkedForm.reverseCharge) require(namedCustomer && f.customerDic.isNotBlank()) { "Pro přenesenou povinnost vyplňte odběratele a jeho DIČ." }
            // Each entry's VAT is range-checked; zero-rate entries also need a tax category and a
            // legal basis.
            entries.forEach { entry ->
                vat(entry.total(), entry.vatRate, checkedForm.reverseCharge)
                require(entry.vatRate != 0 || entry.taxCategory in setOf("zero", "exempt-deduct", "exempt-no-deduct") && entry.taxBasis.isNotBlank()) { "U nulového nebo osvobozeného plnění vyberte druh a doplňte právní důvod." }
            }
        }
        // Email is checked only for named customers, and only when filled in.
        require(f.customerMode != "named" || f.email.isBlank() || f.email.matches(Regex("^\\S+@\\S+\\.\\S+$"))) { "Zkontrolujte e-mail zákazníka." }
        return checkedForm
    }
}
