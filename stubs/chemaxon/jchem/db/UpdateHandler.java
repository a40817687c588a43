// Stand-in for the commercial chemistry toolkit's UpdateHandler class, backed by CDK and plain JDBC; only the members this project calls.
package chemaxon.jchem.db;

import chemaxon.cdk.Cdk;
import chemaxon.cdk.Formats;
import chemaxon.formats.MolFormatException;
import chemaxon.struc.Molecule;
import chemaxon.util.ConnectionHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Structure tables in the JDBC database handed over: cd_id (identity), cd_structure (molfile or
 * SMARTS bytes), cd_smiles (canonical SMILES; '' for the empty structure), cd_formula,
 * cd_molweight, cd_hash, cd_timestamp, cd_fp1..cd_fpN (path fingerprint), plus extra columns.
 * Only insert mode (1) is supported. Statements are the caller's to commit.
 */
public class UpdateHandler {
    private static final int INSERT = 1;
    private final Connection con;
    private final String table;
    private final String[] extraColumns;
    private final Object[] extraValues;
    private boolean duplicateFiltering, emptyAllowed;
    private Molecule input;
    private int nInts = -1, pathLength;
    private PreparedStatement find, insert;

    public UpdateHandler(ConnectionHandler ch, int mode, String table, String additionalColumns) {
        // Any mode other than insert throws in this stub, unlike JChem's UpdateHandler, which also
        // offers update and delete modes.
        if (mode != INSERT) throw new IllegalArgumentException("Only insert mode is supported: " + mode);
        this.con = ch.connection();
        this.table = table;
        extraColumns = additionalColumns == null || additionalColumns.trim().isEmpty()
            ? new String[0] : additionalColumns.trim().split("\\s*,\\s*");
        extraValues = new Object[extraColumns.length];
    }

    /** Creates a structure table and records its fingerprint settings in the property table. */
    public static void createStructureTable(ConnectionHandler ch, String table, int nInts,
                                            int bitsPerPattern, int pathLength, String extraDDL) {
        Connection con = ch.connection();
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (")
            .append("cd_id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY, ")
            .append("cd_structure BLOB NOT NULL, cd_smiles VARCHAR(32672), cd_formula VARCHAR(512), ")
            .append("cd_molweight DOUBLE, cd_hash INTEGER, cd_timestamp TIMESTAMP");
        for (int i = 1; i <= nInts; ++i) sql.append(", cd_fp").append(i).append(" INTEGER");
        if (extraDDL != null && !extraDDL.trim().isEmpty())
            sql.append(extraDDL.trim().startsWith(",") ? " " : ", ").append(extraDDL.trim());
        sql.append(")");
        try {
            if (!DatabaseProperties.exists(con)) DatabaseProperties.createPropertyTable(ch);
            try (Statement stm = con.createStatement()) {
                stm.executeUpdate(sql.toString());
                stm.executeUpdate("CREATE INDEX " + table + "_HASH ON " + table + " (cd_hash)");
            }
            try (PreparedStatement ps = con.prepareStatement
                 ("INSERT INTO " + DatabaseProperties.TABLE + " (prop_name, prop_value) VALUES (?, ?)")) {
                String prefix = table.toUpperCase() + ".fingerprint.";
                Object[][] rows = {{"numberOfBits", nInts * 32}, {"numberOfOnes", bitsPerPattern},
                                   {"numberOfEdges", pathLength}};
                for (Object[] row : rows) {
                    ps.setString(1, prefix + row[0]);
                    ps.setString(2, String.valueOf(row[1]));
                    ps.executeUpdate();
                }
            }
        }
        catch (SQLException ex) {
            throw new IllegalStateException("Can't create structure table " + table + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * The flag is ignored here, unlike JChem, where enabling standardization changes structures
     * before they are written to the table.
     */
    public void setStandardizationEnabled(boolean enabled) {
        // structures are stored as given
    }

    public void setDuplicateFiltering(boolean filter) {
        duplicateFiltering = filter;
    }

    public void setEmptyStructuresAllowed(boolean allowed) {
        emptyAllowed = allowed;
    }

    /** Parses the structure text; bad text throws IllegalArgumentException. */
    public void setStructure(String text) {
        try {
            input = Formats.parse(text == null ? "" : text, false);
        }
        catch (MolFormatException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    public void setInputMolecule(Molecule mol) {
        input = mol;
    }

    /** Sets the value of the index-th (1-based) additional column. */
    public void setValueForAdditionalColumn(int index, Object value) {
        extraValues[index - 1] = value;
    }

    /**
     * Inserts the structure and returns its cd_id; with duplicate filtering, an identical
     * structure already in the table gives minus its cd_id; an empty structure that is not
     * allowed gives 0.
     */
    public int execute(boolean returnId) {
        if (input == null) throw new IllegalStateException("No structure to insert");
        Molecule m = input;
        boolean empty = m.getAtomCount() == 0;
        if (empty && !emptyAllowed) return 0;
        boolean query = Cdk.isQuery(m.cdk());
        String smiles = empty ? "" : m.toFormat("smiles:q");
        try {
            readSettings();
            if (duplicateFiltering) {
                if (find == null)
                    find = con.prepareStatement("SELECT cd_id FROM " + table + " WHERE cd_hash = ? AND cd_smiles = ?");
                find.setInt(1, smiles.hashCode());
                find.setString(2, smiles);
                try (ResultSet rs = find.executeQuery()) {
                    if (rs.next()) return -rs.getInt(1);
                }
            }
            if (insert == null) {
                StringBuilder cols = new StringBuilder
                    ("cd_structure, cd_smiles, cd_formula, cd_molweight, cd_hash, cd_timestamp");
                StringBuilder marks = new StringBuilder("?, ?, ?, ?, ?, ?");
                for (int i = 1; i <= nInts; ++i) {
                    cols.append(", cd_fp").append(i);
                    marks.append(", ?");
                }
                for (String c : extraColumns) {
                    cols.append(", ").append(c);
                    marks.append(", ?");
                }
                insert = con.prepareStatement("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")",
                                              Statement.RETURN_GENERATED_KEYS);
            }
            byte[] struc = (query ? smiles : m.toFormat("mol")).getBytes(StandardCharsets.UTF_8);
            insert.setBinaryStream(1, new ByteArrayInputStream(struc), struc.length);
            insert.setString(2, smiles);
            insert.setString(3, m.getFormula());
            insert.setDouble(4, query ? 0 : m.getMass());
            insert.setInt(5, smiles.hashCode());
            insert.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            int[] fp = Cdk.fingerprint(m.cdk(), nInts, pathLength);
            for (int i = 0; i < nInts; ++i) insert.setInt(7 + i, fp[i]);
            for (int i = 0; i < extraValues.length; ++i) insert.setObject(7 + nInts + i, extraValues[i]);
            if (insert.executeUpdate() == 0) return 0;
            try (ResultSet rs = insert.getGeneratedKeys()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
        catch (SQLException ex) {
            throw new IllegalStateException("Can't insert into " + table + ": " + ex.getMessage(), ex);
        }
    }

    /** Fingerprint size and path length recorded for this table (default 512 bits, 7 bonds). */
    private void readSettings() throws SQLException {
        if (nInts >= 0) return;
        nInts = 16;
        pathLength = 7;
        try (PreparedStatement ps = con.prepareStatement
             ("SELECT prop_name, prop_value FROM " + DatabaseProperties.TABLE + " WHERE prop_name LIKE ?")) {
            ps.setString(1, table.toUpperCase() + ".fingerprint.%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    int value = Integer.parseInt(rs.getString(2).trim());
                    if (name.endsWith(".numberOfBits")) nInts = value / 32;
                    else if (name.endsWith(".numberOfEdges")) pathLength = value;
                }
            }
        }
    }

    /** Releases the statements; the handler can still be used afterwards. */
    public void close() {
        for (PreparedStatement ps : new PreparedStatement[] {find, insert})
            try {
                if (ps != null) ps.close();
            }
            catch (SQLException ex) {
                // already closed
            }
        find = insert = null;
    }
}
