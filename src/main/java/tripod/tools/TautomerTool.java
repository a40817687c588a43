/*
 * A Swing panel that generates tautomers for a chemical structure, either one at a time or in
 * batch. In the interactive half the user draws a structure or imports one by identifier from a
 * remote resolver; the Tautomer button runs a background task that fills the grid with tautomers,
 * selects the canonical one and badges each cell with a score. In the batch half the Input and
 * Output buttons store the chosen file in the text field's "file" client property, and Go hands
 * both to a background task that writes one tab-separated line per tautomer. The static JNLP flag
 * chooses between JNLP file services and a JFileChooser, so it must be set before the panel is
 * built. Each task disables its button in its constructor, on the event thread, and enables it
 * again in done().
 */
package tripod.tools;

import chemaxon.formats.MolImporter;
import chemaxon.marvin.beans.MSketchPane;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import gov.nih.ncgc.util.ChemUtil;
import gov.nih.ncgc.util.TautomerGenerator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.jnlp.FileContents;
import javax.jnlp.FileOpenService;
import javax.jnlp.FileSaveService;
import javax.jnlp.ServiceManager;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingworker.SwingWorker;

import tripod.ui.base.Grid;
import tripod.ui.base.GridCellAnnotator;
import tripod.ui.base.MolCellEditor;
import tripod.ui.base.MolCellRenderer;

/**
 * Tautomer generator
 */
public class TautomerTool extends JPanel implements ActionListener {
	/**
	 * The identifier is appended to this base as it stands, so the import task must encode it
	 * first.
	 */
	private static final String CACTUS = "http://resolver.example/cactus/";
	/**
	 * Set only by JnlpLaunch.main, before any panel exists. It is read when the panel is built,
	 * when a button is handled, and by the batch worker, so it must not change after construction.
	 */
	private static boolean JNLP = false; // are we running under JNLP?

	/**
	 * Holds the input molecule. The import task writes into it, the Tautomer action reads from it
	 * and clear() empties it.
	 */
	private MSketchPane msketch = new MSketchPane ();
	private Grid tautomerGrid;
	private JLabel statusLabel;
	private JTextField cactusImportField;
	private JButton importBtn;
	private JButton tautomerBtn;
	private JTextField batchInputField;
	private JTextField batchOutputField;
	private JLabel batchStatusLabel;
	private JButton goBtn;

	/**
	 * Left null under JNLP, and the non-JNLP branches of actionPerformed use it without a check.
	 */
	private JFileChooser chooser; // if not running JNLP

	public TautomerTool () {
		initUI ();
	}
	
	protected void initUI () {
		if (!JNLP)
			chooser = new JFileChooser ();
		
		tautomerGrid = new Grid ();
		tautomerGrid.setCellRenderer(new MolCellRenderer ());
		tautomerGrid.setCellEditor(new MolCellEditor ());
		// Cells carry no text annotation. Each non-null cell gets a badge with the score that
		// ChemUtil.calcMolScore gives for its molecule.
		tautomerGrid.setCellAnnotator(new GridCellAnnotator () {
				public String getGridCellAnnotation (Grid g, Object value, int cell) {
					return null;
				}
				public String getGridCellBadgeAnnotation (Grid g, Object value, int cell) {
					if (value != null) {
						int score = ChemUtil.calcMolScore((Molecule)value);
						return String.valueOf(score);
					}
					return null;
				}
			});

		setLayout (new BorderLayout (0, 5));
		setBorder (BorderFactory.createEmptyBorder(1,1,1,1));
		// The interactive pane takes the center and so gets any extra space; the batch pane keeps
		// its preferred height at the bottom.
		add (createInteractivePane ());
		add (createBatchPane (), BorderLayout.SOUTH);
	}

	Component createInteractivePane () {
		JPanel pane = new JPanel (new BorderLayout ());

		JSplitPane split = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT);
		split.setDividerSize(7);
		split.setLeftComponent(createInputPane ());
		split.setRightComponent(createOutputPane ());
		split.setOneTouchExpandable(true);
		
		pane.setBorder(BorderFactory.createCompoundBorder
					   (BorderFactory.createTitledBorder("Interactive"), 
						BorderFactory.createEmptyBorder(2,2,2,2)));
		pane.add(split);
		
		return pane;
	}

	Component createInputPane () {
		JPanel pane = new JPanel (new BorderLayout (0, 5));
		pane.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
		pane.add(msketch);
		msketch.setCloseEnabled(false);
		
		cactusImportField = new JTextField ();
		cactusImportField.setToolTipText
			("Enter chemical identifier; e.g., methylene blue");
	
		Box hbox = Box.createHorizontalBox();
		hbox.add(importBtn = new JButton ("Import"));
		importBtn.setToolTipText("Import structure using NCI's resolver");
		hbox.add(Box.createHorizontalStrut(3));
		hbox.add(cactusImportField);
		// Enter in the field and the Import button share this listener, so both reject empty text
		// the same way and start a fresh import task each time.
		ActionListener action = new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					String text = cactusImportField.getText();
					if (text == null || text.length() == 0) {
						JOptionPane.showMessageDialog
							(TautomerTool.this, "No identifier specified!",
							 "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					new StructureImportTask (text).execute();
				}
			};
		cactusImportField.addActionListener(action);
		importBtn.addActionListener(action);
		
		JPanel control = new JPanel (new BorderLayout (5, 0));
		
		JPanel bp = new JPanel (new GridLayout (1,2));
		((GridLayout)bp.getLayout()).setHgap(2);
		// The button label is also its action command, which actionPerformed lowercases and
		// compares. Renaming "Tautomer", "Clear", "Input", "Output" or "Go" stops that button from
		// working.
		JButton btn = new JButton ("Tautomer");
		btn.setToolTipText("Generate tautomers for input structure");
		btn.addActionListener(this);
		tautomerBtn = btn;
		bp.add(btn);
		
		btn = new JButton ("Clear");
		btn.addActionListener(this);
		bp.add(btn);
		control.add(bp, BorderLayout.EAST);
		
		control.add(statusLabel = new JLabel ());
		
		Box vbox = Box.createVerticalBox();
		vbox.add(hbox);
		vbox.add(Box.createVerticalStrut(3));
		vbox.add(control);
		pane.add(vbox, BorderLayout.SOUTH);
		
		return pane;
	}
	
	Component createOutputPane () {
		JPanel pane = new JPanel (new BorderLayout (0, 5));
		pane.add(new JScrollPane (tautomerGrid));
		pane.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));

		// The range is 70 to 200, starting at the grid's current cell size. JSlider rejects a
		// starting value outside its range, so the grid's default size must lie within it.
		JSlider slider = new JSlider (70, 200, tautomerGrid.getCellSize());
		slider.setToolTipText("Adjust cell size");
		slider.addChangeListener(new ChangeListener () {
				public void stateChanged (ChangeEvent e) {
					final JSlider slider = (JSlider)e.getSource();
					// The resize is queued on the event thread rather than applied inside the
					// change callback.
					SwingUtilities.invokeLater(new Runnable () {
							public void run () {
								tautomerGrid.setCellSize(slider.getValue());
							}
						});
				}
			});
		
		JPanel sp = new JPanel (new BorderLayout ());
		sp.add(slider, BorderLayout.EAST);
		pane.add(sp, BorderLayout.SOUTH);

		return pane;
	}

	Component createBatchPane () {
		JPanel pane = new JPanel (new BorderLayout ());
		pane.setBorder(BorderFactory.createCompoundBorder
					   (BorderFactory.createTitledBorder("Batch"), 
						BorderFactory.createEmptyBorder(2,2,2,2)));
		
		// The columns are button, gap, growing field, wide gap, button, gap, growing field. The
		// rows are buttons, gap, status; the status box spans all seven columns at row 3.
		FormLayout layout = new FormLayout 
			("left:pref,3dlu,fill:p:grow,10dlu,right:pref,3dlu, fill:p:grow",
			 "fill:p, 3dlu, fill:p");
		CellConstraints cc = new CellConstraints ();

		PanelBuilder builder = new PanelBuilder (layout);
		JButton btn;
		
		builder.add(btn = new JButton ("Input"), cc.xy(1,1));
		btn.setToolTipText("Specify input file");
		btn.addActionListener(this);
		builder.add(batchInputField = new JTextField (), cc.xy(3,1));
		// Not editable, because the field only shows a name. The file object itself sits in the
		// "file" client property, which is what Go reads.
		batchInputField.setEditable(false);

		builder.add(btn = new JButton ("Output"), cc.xy(5,1));
		btn.setToolTipText("Specify output file");
		btn.addActionListener(this);
		builder.add(batchOutputField = new JTextField (), cc.xy(7,1));
		batchOutputField.setEditable(false);

		Box box = Box.createHorizontalBox();
		box.add(batchStatusLabel = new JLabel ());
		box.add(Box.createHorizontalGlue());
		box.add(btn = new JButton ("Go"));
		goBtn = btn;
		btn.addActionListener(this);
		btn.setToolTipText("Generate tautomers in batch mode");
		
		builder.add(box, cc.xyw(1,3,7));
		pane.add(builder.getPanel());
		
		return pane;
	}

	/**
	 * Dispatches on the lowercased command, so "Tautomer" and "tautomer" match the same branch. An
	 * unknown command does nothing.
	 */
	public void actionPerformed (ActionEvent e) {
		String action = e.getActionCommand().toLowerCase();
		if (action.equals("tautomer")) {
			Molecule mol = msketch.getMol();
			if (mol == null || mol.getAtomCount()==0) {
				JOptionPane.showMessageDialog
					(this, "Empty molecule", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			try {
				// Tautomer generation is capped at 1000. Building the task can throw while it
				// copies the molecule, which is reported here.
				TautomerizeTask task = new TautomerizeTask (mol, 1000);
				task.execute();
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog
					(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (action.equals("clear")) {
			clear ();
		}
		else if (action.equals("input")) {
			if (JNLP) {
				try {
					FileOpenService fos = (FileOpenService)
						ServiceManager.lookup("javax.jnlp.FileOpenService");
					// Returns a FileContents rather than a File. That is why the batch task takes
					// its input and output as Object.
					FileContents file = fos.openFileDialog
						(".", new String[]{"sdf", "mol", "mol2",
										   "smi", "smiles", "cml", "sd"});
					if (file == null) {
						JOptionPane.showMessageDialog
							(this, "Can't open file", "Error", 
							 JOptionPane.ERROR_MESSAGE);
					}
					else if (!file.canRead()) {
						JOptionPane.showMessageDialog
							(this, "Can't open file for reading!", "Error",
							 JOptionPane.ERROR_MESSAGE);
					}
					else {
						batchInputField.setText(file.getName());
						batchInputField.putClientProperty("file", file);
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog
						(this, ex.getMessage(), "Error", 
						 JOptionPane.ERROR_MESSAGE);
				}
			}
			else {
				chooser.setDialogTitle("Please select input file");
				if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this)) {
					File file = chooser.getSelectedFile();
					batchInputField.setText(file.getName());
					batchInputField.putClientProperty("file", file);
				}
			}
		}
		else if (action.equals("output")) {
			if (JNLP) {
				try {
					FileSaveService fss = (FileSaveService)
						ServiceManager.lookup("javax.jnlp.FileSaveService");
					
					// The save dialog is seeded with an empty stream. Only a non-null, writable
					// result is kept.
					FileContents file = 
						fss.saveFileDialog
						(null, null, 
						 new ByteArrayInputStream
						 ("".getBytes("UTF-8")), null);
					
					if (file == null || !file.canWrite()) {
						JOptionPane.showMessageDialog
							(this, "Can't open file for writing",
							 "Error", JOptionPane.ERROR_MESSAGE);
					}
					else {
						batchOutputField.setText(file.getName());
						batchOutputField.putClientProperty("file", file);
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog
						(this, ex.getMessage(), "Error", 
						 JOptionPane.ERROR_MESSAGE);
				}
			}
			else {
				chooser.setDialogTitle("Please select output file");
				// Cancelling keeps any earlier output choice, because the field and property are
				// only set on approval.
				if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this)) {
					File file = chooser.getSelectedFile();
					if (file.exists()) {
						int ans = JOptionPane.showConfirmDialog
							(this, "File \"" +file.getName()+"\" exits; overwrite?",
							 "Warning", JOptionPane.OK_CANCEL_OPTION,
							 JOptionPane.QUESTION_MESSAGE);
						// Only OK accepts the file; cancel or closing the confirmation dialog
						// aborts.
						if (ans != JOptionPane.OK_OPTION) {
							return;
						}
					}
					batchOutputField.setText(file.getName());
					batchOutputField.putClientProperty("file", file);
				}
			}
		}
		else if (action.equals("go")) {
			if (JNLP) {
				// Under JNLP these properties hold FileContents objects, which the batch worker
				// casts back.
				Object input = batchInputField.getClientProperty("file");
				if (input == null) {
					JOptionPane.showMessageDialog
						(this, "No input file specified!", "Error",
						 JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				Object output = batchOutputField.getClientProperty("file");
				if (output == null) {
					JOptionPane.showMessageDialog
						(this, "No output file specified!", "Error",
						 JOptionPane.ERROR_MESSAGE);
					return;
				}

				new BatchTautomerizeTask (input, output, 1000).execute();
			}
			else {
				// Outside JNLP the property holds a File. Null means the Input button was never
				// approved.
				File input = (File)batchInputField.getClientProperty("file");
				if (input == null) {
					JOptionPane.showMessageDialog
						(this, "No input file specified!", "Error",
						 JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				File output = (File)batchOutputField.getClientProperty("file");
				if (output == null) {
					JOptionPane.showMessageDialog
						(this, "No output file specified!", "Error",
						 JOptionPane.ERROR_MESSAGE);
					return;
				}

				new BatchTautomerizeTask (input, output, 1000).execute();
			}
		}
	}

	/**
	 * Resets only the interactive half; batch file choices and status stay as they were.
	 */
	void clear () {
		// The cast selects the Molecule overload. setMol also takes a String, as in the import
		// task, so a bare null would be ambiguous.
		msketch.setMol((chemaxon.struc.Molecule)null);
		tautomerGrid.clear();
		statusLabel.setText(null);
		cactusImportField.setText(null);
	}
	
	/**
	 * The result is the exception hit while fetching, or null on success. structure is written in
	 * the background and read in done() only after get() returns.
	 */
	class StructureImportTask extends SwingWorker <Throwable, String> {
		String identifier;
		String structure = null;
        StructureImportTask (String identifier) {
			// The text is URL-encoded as UTF-8 with spaces as %20, so "methylene blue" becomes
			// "methylene%20blue" and "C#N" becomes "C%23N". The encoded form is also what the
			// status and warning messages show.
			this.identifier = URLEncoder.encode(identifier, StandardCharsets.UTF_8).replace("+", "%20");
			importBtn.setEnabled(false);
			cactusImportField.setEnabled(false);
		}
		
		/**
		 * Only the first line of the response becomes the structure; any further lines are echoed
		 * to standard output. Exceptions are returned rather than thrown, so done() can turn them
		 * into a warning.
		 */
		protected Throwable doInBackground () {
			BufferedReader br = null;
			try {
				URL url = new URL (CACTUS+identifier);
				br = new BufferedReader 
					(new InputStreamReader (url.openStream ()));
				structure = br.readLine();
				System.out.println(structure);
				for (String line; (line = br.readLine()) != null;) {
					System.out.println(line);
				}
				br.close();
			}
			catch (Exception ex) {
				return ex;
			}
			finally {
				try { if (br != null) br.close(); } catch (Exception ex) {}
			}

			return null;
		}

		protected void done () {
			try {
				Throwable t = get ();
				// Success needs both no exception and a first line. An empty response makes
				// readLine return null, which leads to the warning.
				if (t == null && structure != null) {
					msketch.setMol(structure);
					statusLabel.setText
						("Successfully retrieved \""+identifier+"\"");
				}
				else {
					JOptionPane.showMessageDialog
						(TautomerTool.this, "Unable to retrieve identifier \""
						 +identifier+"\" from NCI resolver!", 
						 "Warning", JOptionPane.WARNING_MESSAGE);
				}
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog
					(TautomerTool.this, ex.getMessage(),
					 "Error", JOptionPane.ERROR_MESSAGE);
			}
			// Runs on every outcome, so the import controls are never left disabled.
			importBtn.setEnabled(true);
			cactusImportField.setEnabled(true);
		}
	}

	class TautomerizeTask extends SwingWorker<TautomerGenerator, String> {
		Molecule mol;
		int max;
		
		/**
		 * The sketcher's molecule is written out as "smiles:q" text and parsed again, so the
		 * background thread works on a new Molecule rather than the one the sketcher holds. A
		 * conversion failure propagates to the caller, which shows it.
		 */
		TautomerizeTask (Molecule input, int max) throws Exception {
			MolHandler mh = new MolHandler (input.toFormat("smiles:q"));
			mol = mh.getMolecule();
			this.max = max;
			tautomerBtn.setEnabled(false);
		}

		protected TautomerGenerator doInBackground () {
			
			TautomerGenerator tg = new TautomerGenerator (max);
			try {
				publish("Generating tautomers...");
				tg.setMolecule(mol);
				tg.run();

				// The grid is a Swing component, so it is refilled on the event thread; done()
				// comes after.
				SwingUtilities.invokeAndWait(new Runnable () {
						public void run () {
				tautomerGrid.clear();
				// mark canonical structure as selected
				Molecule can = tg.getCanonicalTautomer();
				Enumeration<Molecule> en = tg.getTautomers();
				while (en.hasMoreElements()) {
					Molecule tau = en.nextElement();
					if (tau == can) {
						int c = tautomerGrid.getCellCount();
						tautomerGrid.addValue(tau);
						tautomerGrid.setCellSelected(c, true);
					}
					else
						tautomerGrid.addValue(tau);
				}
						}
					});
				
				publish("Done!");
				return tg;
			}
			catch (Exception ex) {
				// The error dialog is queued, and null is returned, so done() writes no count and
				// the status keeps "Generating tautomers...".
				SwingUtilities.invokeLater(new Runnable () {
						public void run () {
							JOptionPane.showMessageDialog
								(TautomerTool.this, ex.getMessage(),
								 "Error", JOptionPane.ERROR_MESSAGE);
						}
					});
			}
			
			return null;
		}
		
		protected void process (java.util.List<String> mesg) {
			if (isDone()) return; // a late batch would hide what done() reports
			for (String s : mesg)
				statusLabel.setText(s);
		}
		
		protected void done () {
			try {
				// Null means generation failed and the error was already shown, so the status is
				// left unchanged.
				TautomerGenerator tg = get ();
				if (tg != null) {
					statusLabel.setText
						(tg.getTautomerCount()+" tautomer(s) generated!");
				}
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog
					(TautomerTool.this, ex.getMessage(), "Error", 
					 JOptionPane.ERROR_MESSAGE);
			}
			tautomerBtn.setEnabled(true);
		}
	}

	/**
	 * count is raised on the worker thread and read in done(), after the background work has
	 * finished.
	 */
	class BatchTautomerizeTask extends SwingWorker<Throwable, String> {
		Object input, output;
		int count = 0;
		int max;
		
		BatchTautomerizeTask (Object input, Object output, int max) {
			this.input = input;
			this.output = output;
			this.max = max;
			goBtn.setEnabled(false);
		}

		protected Throwable doInBackground () {
			InputStream is = null;
			OutputStream os = null;
			try {
				if (JNLP) {
					FileContents fin = (FileContents)input;
					FileContents fout = (FileContents)output;
					// Under JNLP the output's size limit is set to twice the input's: an input
					// limit of 1000 bytes allows 2000 bytes of output.
					fout.setMaxLength(2*fin.getMaxLength());
					is = fin.getInputStream();
					// true asks for the output to overwrite, not append.
					os = fout.getOutputStream(true);
					doBatch (is, os);
				}
				else {
					is = new FileInputStream ((File)input);
					os = new FileOutputStream ((File)output);
					doBatch (is, os);
				}
			}
			catch (Exception ex) {
				return ex;
			}
			finally {
				try { if (os != null) os.close(); } catch (Exception ex) {}
				try { if (is != null) is.close(); } catch (Exception ex) {}
			}

			return null;
		}

		void doBatch (InputStream is, OutputStream os) throws Exception {
			TautomerGenerator tg = new TautomerGenerator (max);
			MolImporter mi = new MolImporter (is);
			PrintStream ps = new PrintStream (os);
			// One Molecule is reused for every record. mi.read refills it and returns false at end
			// of input, which ends the loop.
			for (Molecule mol = new Molecule (); mi.read(mol); ) {
				// Numbering starts at 1, so the first record shows "1 processing <name>...".
				publish(""+(count+1)+" processing "+mol.getName()+"...");
				tg.setMolecule(mol);
				tg.run();
				Enumeration<Molecule> en = tg.getTautomers();
				while (en.hasMoreElements()) {
					Molecule tau = en.nextElement();
					// Each row is the tautomer as "smiles:q" text, a tab, the source record's
					// name, a tab and the score. A record with four tautomers gives four rows with
					// the same name.
					ps.println(tau.toFormat("smiles:q")+"\t"
							   +mol.getName()+"\t"+ChemUtil.calcMolScore(tau));
				}
				// Raised only after all of a record's rows are written, so after a failure count
				// still equals the number of completed records.
				++count;
			}
			// Closing the PrintStream also closes the underlying stream; the finally block's
			// second close is harmless.
			ps.close();
			mi.close();
		}

		protected void process (java.util.List<String> mesg) {
			if (isDone()) return; // a late batch would hide what done() reports
			for (String s : mesg)
				batchStatusLabel.setText(s);
		}
		
		protected void done () {
			try {
				Throwable t = get ();
				if (t != null) {
					JOptionPane.showMessageDialog
						(TautomerTool.this, t.getMessage(), 
						 "Error", JOptionPane.ERROR_MESSAGE);
				}
				// Shown even after an error, reporting how many records finished before it.
				batchStatusLabel.setText(count+" structure(s) processed!");
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog
					(TautomerTool.this, ex.getMessage(), "Error", 
					 JOptionPane.ERROR_MESSAGE);
			}
			goBtn.setEnabled(true);
		}
	}

	/**
	 * Starts with JNLP left false, so the panel uses a JFileChooser. The frame is built on the
	 * event thread.
	 */
	public static void main (String[] argv) throws Exception {
		SwingUtilities.invokeLater(new Runnable () {
				public void run () {
					JFrame f = new JFrame ("Example Lab Tautomer Generator");
					f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);					
					
					TautomerTool tt = new TautomerTool ();
					f.getContentPane().add(tt);
					f.pack();
					f.setSize(800, 500);
					f.setVisible(true);
				}
			});
	}

	/**
	 * Entrance from JNLP
	 */
	public static class JnlpLaunch {
		public JnlpLaunch () {}
		public static void main (String[] argv) throws Exception {
			// Set before the frame is queued, so the panel's construction already sees the JNLP
			// mode and skips the chooser.
			JNLP = true;
			SwingUtilities.invokeLater(new Runnable () {
					public void run () {
						JFrame f = new JFrame ("Example Lab Tautomer Generator");
						f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
						
						TautomerTool tt = new TautomerTool ();
						f.getContentPane().add(tt);
						f.pack();
						f.setSize(800, 500);
						f.setVisible(true);
					}
				});
		}
	}
}
