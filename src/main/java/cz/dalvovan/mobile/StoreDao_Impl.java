/*
 * Stores and reads local customers, documents, counters, drafts and a pending-operation outbox in
 * SQLite through Room's connection API. The constructor builds one insert or update adapter per
 * entity. Each adapter pairs a fixed SQL string with a bind method that copies the entity's
 * getters into positional parameters, and the public write methods hand these adapters a
 * connection. Read methods prepare a SELECT, resolve column indexes by name, step through the rows
 * and rebuild entities, carrying nulls through unchanged. Each public call is its own database
 * operation, and the only shared state is the database handle and the adapters, all fixed at
 * construction.
 */
package cz.dalvovan.mobile;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StoreDao_Impl implements StoreDao {
  // Database handle that every method goes through. Each public method passes it to DBUtil or
  // FlowUtil, which obtain a connection from it and apply the read-only and transaction flags
  // given at the call site.
  private final RoomDatabase __db;

  // Insert adapter for customers. Its statement uses OR ABORT, so a row that breaks a uniqueness
  // constraint makes the insert throw and leaves the table as it was instead of overwriting the
  // stored customer.
  private final EntityInsertAdapter<LocalCustomer> __insertAdapterOfLocalCustomer;

  // Insert adapter for documents, also OR ABORT. New documents go through this adapter, and
  // changes to stored ones go through the update adapter below, which matches on id.
  private final EntityInsertAdapter<LocalDocument> __insertAdapterOfLocalDocument;

  // Insert adapter for counters using OR REPLACE. A Counter that collides with an existing row on
  // a unique constraint deletes that row and inserts the new one, so saving a counter again
  // overwrites its stored next value.
  private final EntityInsertAdapter<Counter> __insertAdapterOfCounter;

  // Insert adapter for outbox entries with OR ABORT, so inserting an operation that clashes with a
  // stored one throws rather than replacing it. State changes to existing entries go through the
  // outbox update adapter.
  private final EntityInsertAdapter<PendingOperation> __insertAdapterOfPendingOperation;

  // Insert adapter for drafts using OR REPLACE. Saving a draft that collides with a stored one on
  // a unique constraint replaces the whole stored row, payload and updatedAt included.
  private final EntityInsertAdapter<Draft> __insertAdapterOfDraft;

  // Update adapter that rewrites every column of a stored document, locating it by the entity's
  // id.
  private final EntityDeleteOrUpdateAdapter<LocalDocument> __updateAdapterOfLocalDocument;

  // Update adapter that rewrites every column of an outbox entry, locating it by the entity's
  // operationId.
  private final EntityDeleteOrUpdateAdapter<PendingOperation> __updateAdapterOfPendingOperation;

  // Only stores the handle and builds the adapters. No database access happens here; statements
  // are prepared only when a method runs them on a connection.
  public StoreDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfLocalCustomer = new EntityInsertAdapter<LocalCustomer>() {
      @Override
      protected String createQuery() {
        // The column list fixes parameter positions 1 to 6, which bind below fills in the same
        // order. Reordering one side without the other would write values into the wrong columns.
        return "INSERT OR ABORT INTO `local_customers` (`id`,`name`,`ico`,`dic`,`address`,`email`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LocalCustomer entity) {
        // Every text field follows this pattern: a null getter result binds SQL NULL, and any
        // other value is bound as TEXT at its fixed position.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getIco() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getIco());
        }
        if (entity.getDic() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDic());
        }
        if (entity.getAddress() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAddress());
        }
        if (entity.getEmail() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getEmail());
        }
      }
    };
    this.__insertAdapterOfLocalDocument = new EntityInsertAdapter<LocalDocument>() {
      @Override
      protected String createQuery() {
        // Eight columns map to parameters 1 to 8. Only total is numeric; every other column is
        // bound as text or NULL.
        return "INSERT OR ABORT INTO `local_documents` (`id`,`number`,`kind`,`payload`,`total`,`createdAt`,`syncState`,`eetState`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LocalDocument entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getNumber());
        }
        if (entity.getKind() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getKind());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPayload());
        }
        // total is a primitive long, so it is bound without a null check, and this adapter can
        // never write NULL into that column.
        statement.bindLong(5, entity.getTotal());
        if (entity.getCreatedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCreatedAt());
        }
        if (entity.getSyncState() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getSyncState());
        }
        if (entity.getEetState() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getEetState());
        }
      }
    };
    this.__insertAdapterOfCounter = new EntityInsertAdapter<Counter>() {
      @Override
      protected String createQuery() {
        // next goes to parameter 2 as an integer. With OR REPLACE, the same call both creates a
        // counter and overwrites an existing one.
        return "INSERT OR REPLACE INTO `local_counters` (`scope`,`next`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final Counter entity) {
        if (entity.getScope() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getScope());
        }
        // next is a primitive long, so it is always bound as an integer and never as NULL.
        statement.bindLong(2, entity.getNext());
      }
    };
    this.__insertAdapterOfPendingOperation = new EntityInsertAdapter<PendingOperation>() {
      @Override
      protected String createQuery() {
        // Six columns map to parameters 1 to 6. attempts is the only numeric one; state and
        // lastError are stored as the text the entity carries.
        return "INSERT OR ABORT INTO `local_outbox` (`operationId`,`documentId`,`payload`,`state`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PendingOperation entity) {
        if (entity.getOperationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getOperationId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPayload());
        }
        if (entity.getState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getState());
        }
        // attempts is a primitive int, widened by bindLong, so it is always written as a number
        // and never as NULL.
        statement.bindLong(5, entity.getAttempts());
        if (entity.getLastError() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getLastError());
        }
      }
    };
    this.__insertAdapterOfDraft = new EntityInsertAdapter<Draft>() {
      @Override
      protected String createQuery() {
        // Three text columns. updatedAt is stored exactly as the entity supplies it; no timestamp
        // is computed here.
        return "INSERT OR REPLACE INTO `local_drafts` (`kind`,`payload`,`updatedAt`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Draft entity) {
        if (entity.getKind() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getKind());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPayload());
        }
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getUpdatedAt());
        }
      }
    };
    this.__updateAdapterOfLocalDocument = new EntityDeleteOrUpdateAdapter<LocalDocument>() {
      @Override
      protected String createQuery() {
        // The SET list rewrites every column, including id, and the WHERE clause matches on id.
        // Both id slots are bound from the same getter, so this path can change a document's
        // fields but cannot move it to a different id.
        return "UPDATE OR ABORT `local_documents` SET `id` = ?,`number` = ?,`kind` = ?,`payload` = ?,`total` = ?,`createdAt` = ?,`syncState` = ?,`eetState` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LocalDocument entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getNumber());
        }
        if (entity.getKind() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getKind());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPayload());
        }
        // Same rule as the insert adapter: total is bound as a long without a null branch.
        statement.bindLong(5, entity.getTotal());
        if (entity.getCreatedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCreatedAt());
        }
        if (entity.getSyncState() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getSyncState());
        }
        if (entity.getEetState() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getEetState());
        }
        // Parameter 9 feeds the WHERE clause. If getId() is null, the clause becomes id = NULL,
        // which SQL never treats as true, so no row is updated.
        if (entity.getId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getId());
        }
      }
    };
    this.__updateAdapterOfPendingOperation = new EntityDeleteOrUpdateAdapter<PendingOperation>() {
      @Override
      protected String createQuery() {
        // Seven parameters: six for SET and a seventh, operationId again, for WHERE. As with
        // documents, the key is written back unchanged.
        return "UPDATE OR ABORT `local_outbox` SET `operationId` = ?,`documentId` = ?,`payload` = ?,`state` = ?,`attempts` = ?,`lastError` = ? WHERE `operationId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PendingOperation entity) {
        if (entity.getOperationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getOperationId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPayload());
        }
        if (entity.getState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getState());
        }
        statement.bindLong(5, entity.getAttempts());
        if (entity.getLastError() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getLastError());
        }
        // If operationId is null, the WHERE clause compares against NULL, matches no row, and the
        // update changes nothing.
        if (entity.getOperationId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getOperationId());
        }
      }
    };
  }

  @Override
  public Object customer(final LocalCustomer value, final Continuation<? super Unit> $completion) {
    // The flags false, true ask for a writable connection and wrap the insert in a transaction, so
    // a constraint failure rolls it back. The Object return follows the Kotlin suspend convention:
    // it is either the result or a marker meaning the call suspended and will resume through
    // $completion.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // An OR ABORT conflict throws out of the adapter's insert. The exception propagates to the
      // suspended caller, and Unit is returned only on success.
      __insertAdapterOfLocalCustomer.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object document(final LocalDocument value, final Continuation<? super Unit> $completion) {
    // Writable and transactional like the other inserts. A document that clashes with a stored one
    // on a unique constraint fails here rather than being merged.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfLocalDocument.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object counter(final Counter value, final Continuation<? super Unit> $completion) {
    // Because the counter adapter uses OR REPLACE, this call is the way to store an advanced next
    // value. Reading the old value through counter(scope) is a separate database operation.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCounter.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object operation(final PendingOperation value,
      final Continuation<? super Unit> $completion) {
    // Enqueues an outbox entry. Each later state or attempts change is written through
    // updateOperation, and the count flow reacts to both.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPendingOperation.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object draft(final Draft value, final Continuation<? super Unit> $completion) {
    // Saves a draft through OR REPLACE, so repeated saves of the same draft keep a single row
    // holding the latest payload.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDraft.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object updateDocument(final LocalDocument value,
      final Continuation<? super Unit> $completion) {
    // handle returns the number of rows it changed, and that count is dropped here. Updating a
    // document that is not stored completes without error and writes nothing.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __updateAdapterOfLocalDocument.handle(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object updateOperation(final PendingOperation value,
      final Continuation<? super Unit> $completion) {
    // As with documents, the affected-row count is discarded, so an operationId with no stored row
    // leads to a normal return and no change.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __updateAdapterOfPendingOperation.handle(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object customers(final Continuation<? super List<LocalCustomer>> $completion) {
    // Sorting by name and then id gives a fixed order among customers with equal names. In
    // ascending order SQLite places rows with a NULL name first.
    final String _sql = "SELECT * FROM local_customers ORDER BY name,id";
    // The flags true, false ask for a read-only connection with no transaction, which is enough
    // for a single SELECT.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Indexes are looked up once by column name before stepping, so the code does not depend
        // on the column order SELECT * returns. A missing column throws at this point, before any
        // row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfIco = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ico");
        final int _columnIndexOfDic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dic");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfEmail = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "email");
        final List<LocalCustomer> _result = new ArrayList<LocalCustomer>();
        // step returns true for each available row and false after the last. An empty table
        // therefore yields an empty list, never null.
        while (_stmt.step()) {
          final LocalCustomer _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpIco;
          if (_stmt.isNull(_columnIndexOfIco)) {
            _tmpIco = null;
          } else {
            _tmpIco = _stmt.getText(_columnIndexOfIco);
          }
          final String _tmpDic;
          if (_stmt.isNull(_columnIndexOfDic)) {
            _tmpDic = null;
          } else {
            _tmpDic = _stmt.getText(_columnIndexOfDic);
          }
          final String _tmpAddress;
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null;
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress);
          }
          final String _tmpEmail;
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null;
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail);
          }
          // Arguments are passed positionally, so their order must stay in step with the
          // LocalCustomer constructor, or fields would be swapped silently because all six are
          // strings.
          _item = new LocalCustomer(_tmpId,_tmpName,_tmpIco,_tmpDic,_tmpAddress,_tmpEmail);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when reading a row throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object document(final String id, final Continuation<? super LocalDocument> $completion) {
    // Looks up a single document by id. The single placeholder is parameter 1, bound below.
    final String _sql = "SELECT * FROM local_documents WHERE id=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds NULL, and id = NULL never matches, so the method returns null instead of
        // any document.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "number");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfTotal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfEetState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eetState");
        final LocalDocument _result;
        // Only the first row is read. When nothing matches, the result is null rather than an
        // exception, so callers must handle a missing document.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpNumber;
          if (_stmt.isNull(_columnIndexOfNumber)) {
            _tmpNumber = null;
          } else {
            _tmpNumber = _stmt.getText(_columnIndexOfNumber);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final long _tmpTotal;
          // total is read with getLong and no isNull check. SQLite returns 0 for a NULL value, so
          // a NULL total comes back as 0.
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal);
          final String _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final String _tmpEetState;
          if (_stmt.isNull(_columnIndexOfEetState)) {
            _tmpEetState = null;
          } else {
            _tmpEetState = _stmt.getText(_columnIndexOfEetState);
          }
          _result = new LocalDocument(_tmpId,_tmpNumber,_tmpKind,_tmpPayload,_tmpTotal,_tmpCreatedAt,_tmpSyncState,_tmpEetState);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object documents(final Continuation<? super List<LocalDocument>> $completion) {
    // Rows are ordered by comparing the stored createdAt values as they are. In descending order
    // SQLite puts rows with a NULL createdAt last.
    final String _sql = "SELECT * FROM local_documents ORDER BY createdAt DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "number");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfTotal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfEetState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eetState");
        final List<LocalDocument> _result = new ArrayList<LocalDocument>();
        while (_stmt.step()) {
          final LocalDocument _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpNumber;
          if (_stmt.isNull(_columnIndexOfNumber)) {
            _tmpNumber = null;
          } else {
            _tmpNumber = _stmt.getText(_columnIndexOfNumber);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final long _tmpTotal;
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal);
          final String _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final String _tmpEetState;
          if (_stmt.isNull(_columnIndexOfEetState)) {
            _tmpEetState = null;
          } else {
            _tmpEetState = _stmt.getText(_columnIndexOfEetState);
          }
          _item = new LocalDocument(_tmpId,_tmpNumber,_tmpKind,_tmpPayload,_tmpTotal,_tmpCreatedAt,_tmpSyncState,_tmpEetState);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns documents whose kind is exactly 'UC' and whose createdAt is at or after the given
  // string, latest first.
  @Override
  public Object receiptsSince(final String since,
      final Continuation<? super List<LocalDocument>> $completion) {
    // Because since is bound as TEXT, createdAt>=? compares strings character by character. For
    // example, '9' counts as greater than '10', so the filter follows the stored format, not
    // numeric value.
    final String _sql = "SELECT * FROM local_documents WHERE kind='UC' AND createdAt>=? ORDER BY createdAt DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null since makes the condition createdAt>=NULL, which is never true, so the result is
        // an empty list rather than every document.
        if (since == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, since);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "number");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfTotal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfEetState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eetState");
        final List<LocalDocument> _result = new ArrayList<LocalDocument>();
        while (_stmt.step()) {
          final LocalDocument _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpNumber;
          if (_stmt.isNull(_columnIndexOfNumber)) {
            _tmpNumber = null;
          } else {
            _tmpNumber = _stmt.getText(_columnIndexOfNumber);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final long _tmpTotal;
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal);
          final String _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final String _tmpEetState;
          if (_stmt.isNull(_columnIndexOfEetState)) {
            _tmpEetState = null;
          } else {
            _tmpEetState = _stmt.getText(_columnIndexOfEetState);
          }
          _item = new LocalDocument(_tmpId,_tmpNumber,_tmpKind,_tmpPayload,_tmpTotal,_tmpCreatedAt,_tmpSyncState,_tmpEetState);
          _result.add(_item);
        }
        // The list may be empty but is never null. Its order is by createdAt, descending.
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object receipts(final Continuation<? super List<LocalDocument>> $completion) {
    // Same filter as receiptsSince but without a lower bound: every document whose kind is exactly
    // 'UC', latest first.
    final String _sql = "SELECT * FROM local_documents WHERE kind='UC' ORDER BY createdAt DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "number");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfTotal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfEetState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eetState");
        final List<LocalDocument> _result = new ArrayList<LocalDocument>();
        while (_stmt.step()) {
          final LocalDocument _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpNumber;
          if (_stmt.isNull(_columnIndexOfNumber)) {
            _tmpNumber = null;
          } else {
            _tmpNumber = _stmt.getText(_columnIndexOfNumber);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final long _tmpTotal;
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal);
          final String _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final String _tmpEetState;
          if (_stmt.isNull(_columnIndexOfEetState)) {
            _tmpEetState = null;
          } else {
            _tmpEetState = _stmt.getText(_columnIndexOfEetState);
          }
          _item = new LocalDocument(_tmpId,_tmpNumber,_tmpKind,_tmpPayload,_tmpTotal,_tmpCreatedAt,_tmpSyncState,_tmpEetState);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the whole outbox, including acknowledged entries; unlike count, this query does not
  // filter on state.
  @Override
  public Object pending(final Continuation<? super List<PendingOperation>> $completion) {
    // operationId is compared as text, so '10' sorts before '9'. The list follows that string
    // order, not insertion order.
    final String _sql = "SELECT * FROM local_outbox ORDER BY operationId";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfOperationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operationId");
        final int _columnIndexOfDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "documentId");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final List<PendingOperation> _result = new ArrayList<PendingOperation>();
        while (_stmt.step()) {
          final PendingOperation _item;
          final String _tmpOperationId;
          if (_stmt.isNull(_columnIndexOfOperationId)) {
            _tmpOperationId = null;
          } else {
            _tmpOperationId = _stmt.getText(_columnIndexOfOperationId);
          }
          final String _tmpDocumentId;
          if (_stmt.isNull(_columnIndexOfDocumentId)) {
            _tmpDocumentId = null;
          } else {
            _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final int _tmpAttempts;
          // attempts is read as a long and narrowed to int. A NULL reads as 0, and a value outside
          // the int range would wrap when cast.
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          _item = new PendingOperation(_tmpOperationId,_tmpDocumentId,_tmpPayload,_tmpState,_tmpAttempts,_tmpLastError);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<Integer> count() {
    // count(*) yields exactly one non-NULL row, even for an empty table, where it is 0. The !=
    // test skips rows whose state is NULL, because NULL != 'ACKNOWLEDGED' is NULL, not true: with
    // states PENDING, NULL and ACKNOWLEDGED the count is 1.
    final String _sql = "SELECT count(*) FROM local_outbox WHERE state!='ACKNOWLEDGED'";
    // The flow re-runs this query whenever local_outbox is reported changed, so writes through
    // operation and updateOperation lead to a fresh count. false means no transaction. The query
    // runs only while the flow is collected.
    return FlowUtil.createFlow(__db, false, new String[] {"local_outbox"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reads the stored counter for one scope. Pair it with counter(Counter) to write an advanced
  // value back.
  @Override
  public Object counter(final String scope, final Continuation<? super Counter> $completion) {
    final String _sql = "SELECT * FROM local_counters WHERE scope=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null scope binds NULL, which matches no row, so the result is null.
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        final int _columnIndexOfScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scope");
        final int _columnIndexOfNext = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "next");
        final Counter _result;
        // A scope with no stored row yields null, not a Counter with next 0, so callers decide the
        // starting value themselves.
        if (_stmt.step()) {
          final String _tmpScope;
          if (_stmt.isNull(_columnIndexOfScope)) {
            _tmpScope = null;
          } else {
            _tmpScope = _stmt.getText(_columnIndexOfScope);
          }
          final long _tmpNext;
          // next is read with getLong and no null check, so a NULL stored value comes back as 0.
          _tmpNext = _stmt.getLong(_columnIndexOfNext);
          _result = new Counter(_tmpScope,_tmpNext);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Loads the draft for one kind, or null if none is saved.
  @Override
  public Object draft(final String kind, final Continuation<? super Draft> $completion) {
    final String _sql = "SELECT * FROM local_drafts WHERE kind=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null kind binds NULL, and kind=NULL never matches, so no draft is found.
        if (kind == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, kind);
        }
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final Draft _result;
        // Only the first matching row is read. With no match the method returns null, which
        // callers treat as no saved draft.
        if (_stmt.step()) {
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final String _tmpUpdatedAt;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          _result = new Draft(_tmpKind,_tmpPayload,_tmpUpdatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteDraft(final String kind, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM local_drafts WHERE kind=?";
    // Runs on a writable connection inside a transaction, like the adapter-based writes.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (kind == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, kind);
        }
        // A single step executes the DELETE. A kind with no stored draft deletes nothing and still
        // returns normally, and a null kind matches no row.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Every column maps directly to a String, long or int, so no type converters are needed and the
  // list is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
