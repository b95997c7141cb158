/*
 * Edits a Form by returning copies: entries holds finished lines, while name, price and qty hold a
 * manual line still being typed, which is pending whenever hasManual says so. add and materialize
 * turn that line into an Entry, previewTotal counts it leniently, and addProduct and adjust change
 * quantities. The 100-line limit is checked only when a line is appended.
 */
package cz.dalvovan.mobile

import java.math.BigDecimal

object PosLogic {
    fun hasManual(f: Form): Boolean =
        f.name.isNotBlank() || f.price.isNotBlank() || f.qty != "1"

    fun materialize(f: Form): List<Entry> {
        if (!hasManual(f)) return f.entries
        // Checked before appending, so the result holds at most 100 entries.
        require(f.entries.size < 100) { "Doklad může mít nejvýše 100 položek." }
        val extra = Entry(
            f.name.ifBlank { "Zboží" },
            f.qty,
            f.price,
            f.manualVatRate,
            f.manualTaxCategory,
            f.manualTaxBasis,
        )
        extra.total() // ověří, že položku lze spočítat
        return f.entries + extra
    }

    fun add(f: Form): Form {
        require(hasManual(f)) { "Zadejte položku a její cenu." }
        // Clears the manual line and resets its tax fields to the defaults for the next one.
        return f.copy(
            entries = materialize(f),
            name = "",
            price = "",
            qty = "1",
            manualVatRate = f.defaultVatRate,
            manualTaxCategory = "zero",
            manualTaxBasis = "",
        )
    }

    fun addProduct(f: Form, entry: Entry): Form {
        // A product with a stockId merges by stockId alone; one without merges only with an
        // unstocked line equal in name, price and every tax field.
        val index = f.entries.indexOfFirst {
            if (entry.stockId.isNotBlank()) it.stockId == entry.stockId
            else it.stockId.isBlank() && it.name == entry.name &&
                it.price == entry.price && it.vatRate == entry.vatRate &&
                it.taxCategory == entry.taxCategory && it.taxBasis == entry.taxBasis
        }
        if (index < 0) {
            require(f.entries.size < 100) { "Doklad může mít nejvýše 100 položek." }
            return f.copy(entries = f.entries + entry)
        }
        // Quantities add as decimals, e.g. 1.50 plus 0.5 is stored as "2" after stripping zeros.
        val qty = Money.qty(f.entries[index].qty) + Money.qty(entry.qty)
        return f.copy(entries = f.entries.mapIndexed { i, item ->
            if (i != index) item
            else item.copy(qty = qty.stripTrailingZeros().toPlainString())
        })
    }

    fun previewTotal(f: Form): Long {
        val fixed = f.entries.sumOf { it.total() }
        if (!hasManual(f)) return fixed
        // Unlike materialize, an uncomputable manual line counts as 0 here instead of throwing.
        val loose = runCatching {
            Entry(
                f.name.ifBlank { "Zboží" },
                f.qty,
                f.price,
                f.manualVatRate,
                f.manualTaxCategory,
                f.manualTaxBasis,
            ).total()
        }.getOrDefault(0L)
        return fixed + loose
    }

    fun adjust(f: Form, index: Int, delta: Int): Form {
        val current = f.entries.getOrNull(index) ?: return f
        val qty = Money.qty(current.qty) + BigDecimal(delta)
        // Reaching zero or below removes the line, e.g. qty 1 with delta -1.
        if (qty <= BigDecimal.ZERO) return f.copy(entries = f.entries.filterIndexed { i, _ -> i != index })
        val label = qty.toPlainString()
        // The result is discarded; reparsing applies the checks in Money.qty to the new quantity.
        Money.qty(label)
        return f.copy(entries = f.entries.mapIndexed { i, item ->
            if (i == index) item.copy(qty = qty.stripTrailingZeros().toPlainString()) else item
        })
    }
}
