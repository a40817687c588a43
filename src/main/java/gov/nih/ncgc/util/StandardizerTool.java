/*
 * Provides a Swing panel for standardizing chemical structures, one at a time from a sketch or in
 * batch from a file. Three SwingWorker tasks do the slow work off the event thread. One fetches a
 * structure by identifier over HTTP into the sketcher, one standardizes the sketched molecule and
 * shows its canonical SMILES and hash key, and one streams a structure file to tab-separated
 * output lines. Buttons route through actionPerformed by their lowercased labels, and chosen batch
 * files are kept as client properties on the two file fields until Go reads them. The static JNLP
 * flag picks between web-start file services and plain files, and it must be set before the panel
 * is built.
 */
package gov.nih.ncgc.util;

import chemaxon.formats.MolImporter;
import chemaxon.marvin.beans.MSketchPane;
import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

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

import javax.jnlp.FileContents;
import javax.jnlp.FileOpenService;
import javax.jnlp.FileSaveService;
import javax.jnlp.ServiceManager;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Each task disables the control that started it and re-enables it in done(), so a control can't
 * start a second run while its task is still working.
 */
public class StandardizerTool extends JPanel  implements ActionListener {
	private static final String CACTUS = "http://tripod.example/cactus/";
	/**
	 * Read in initUI and in each batch action. JnlpLaunch.main sets it to true before creating the
	 * panel; otherwise it stays false and plain File objects are used.
	 */
	private static boolean JNLP = false;

	private MSketchPane msketch = new MSketchPane ();
	private MViewPane mview = new MViewPane ();
	private JTextField smilesOutputField;
	private JTextField hashOutputField;
	private JLabel statusLabel;
	private JTextField cactusImportField;
	private JButton importBtn;
	private JButton standardizerBtn;
	private JCheckBox batchSaltStrippingCb;
	private JTextField batchInputField;
	private JTextField batchOutputField;
	private JLabel batchStatusLabel;
	private JButton goBtn;
	private JFileChooser chooser;

	class StructureImportTask 
		extends SwingWorker<Throwable, String> {
		String identifier;
		String structure = null;

		StructureImportTask (String identifier) {
			// the identifier is URL-encoded (spaces as %20) so it can go into the URL path
			this.identifier = URLEncoder.encode(identifier, StandardCharsets.UTF_8).replace("+", "%20");
		}

		protected Throwable doInBackground () {
			// doInBackground runs on a worker thread, so the controls are disabled by posting a
			// task to the event thread rather than by touching them directly.
			SwingUtilities.invokeLater(new Runnable () {
					public void run () {
						importBtn.setEnabled(false);
						cactusImportField.setEnabled(false);
					}
				});
			BufferedReader br = null;
			try {
				URL url = new URL (CACTUS + identifier);
				br = 
					new BufferedReader
					(new InputStreamReader (url.openStream()));
				// Only the first response line is kept as the structure, and the remaining lines
				// are only echoed to standard output. An empty response leaves structure null,
				// which done() reports as a failure.
				structure = br.readLine();
				System.out.println(structure);
				for (String line; (line = br.readLine()) != null;) {
					System.out.println(line);
				}
				br.close();
			}
			catch (Exception ex) {
				// The exception is returned as the task result instead of thrown, so done() can
				// tell failure from success through get().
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
				// Success needs both no error and a non-null first line; either one missing shows
				// the warning dialog.
				if (t == null && structure != null) {
					msketch.setMol(structure);
					statusLabel.setText
						("Successfully retrieved \""+identifier+"\"");
				}
				else {
					JOptionPane.showMessageDialog
						(StandardizerTool.this, 
						 "Unable to retrieve identifier \""+identifier
						 +"\" from NCI resolver!", "Warning", 
						 JOptionPane.WARNING_MESSAGE);
				}
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog
					(StandardizerTool.this, ex.getMessage(),
					 "Error", JOptionPane.ERROR_MESSAGE);
			}
			// Reached on every outcome, undoing the disable posted at the start of doInBackground.
			importBtn.setEnabled(true);
			cactusImportField.setEnabled(true);
		}
	}

	class StandardizerTask extends SwingWorker<Throwable, String> {
		Molecule mol;

		/**
		 * Called on the event thread from actionPerformed. The molecule is rebuilt from its SMILES
		 * text with the q option, so the standardizer gets an object built from that text rather
		 * than the sketcher's own. A failing conversion is thrown to the caller, which shows it in
		 * a dialog.
		 */
		StandardizerTask (Molecule input) throws Exception {
			MolHandler mh = new MolHandler (input.toFormat("smiles:q"));
			mol = mh.getMolecule();
			// Disabled here and re-enabled in done(), so a second Standardize can't start while
			// this one runs.
			standardizerBtn.setEnabled(false);
		}

		protected Throwable doInBackground () {
			try {
				publish ("Standardizing...");
				MolStandardizer std = new MolStandardizer ();
				std.standardize(mol);
				publish ("Done!");
			}
			catch (Exception ex) {
				return ex;
			}
			return null;
		}

		/**
		 * Runs on the event thread with messages that publish may have grouped together. Each is
		 * set in turn, so the label ends on the latest one.
		 */
		protected void process (java.util.List<String> mesg) {
			for (String s : mesg) {
				statusLabel.setText(s);
			}
		}

		protected void done () {
			try {
				Throwable t = get ();
				if (t != null) {
					JOptionPane.showMessageDialog
						(StandardizerTool.this, t.getMessage(),
						 "Error", JOptionPane.ERROR_MESSAGE);
				}
				else {
					// The result is read back from the same mol object that standardize was given,
					// and it is shown in the first slot of the viewer.
					mview.setM(0, mol);
					smilesOutputField.setText
						(MolStandardizer
						 .canonicalSMILES(mol));
					hashOutputField.setText
						(MolStandardizer.hashKey(mol));
				}
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog
					(StandardizerTool.this, ex.getMessage(),
					 "Error", JOptionPane.ERROR_MESSAGE);
			}
			standardizerBtn.setEnabled(true);
		}
	}

	/**
	 * input and output hold FileContents when JNLP is true and File otherwise. count is written by
	 * the worker thread and read in done() to report progress.
	 */
	class BatchStandardizerTask extends SwingWorker<Throwable, String> {
		Object input;
		Object output;
		int count = 0;

		BatchStandardizerTask (Object input, Object output) {
			this.input = input;
			this.output = output;
			goBtn.setEnabled(false);
		}

		protected Throwable doInBackground () {
			InputStream is = null;
			OutputStream os = null;
			try {
				if (JNLP) {
					FileContents fin = (FileContents)input;
					FileContents fout = (FileContents)output;
					// The output's length limit is set to twice the input's limit. For example, an
					// input limit of 1000 bytes lets the output reach 2000.
					fout.setMaxLength(2*fin.getMaxLength());
					is = fin.getInputStream();
					// Passing true asks the JNLP service to overwrite any existing contents of the
					// output.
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
				// Both streams are closed whether or not doBatch failed. Close errors are
				// swallowed, so they can't replace the task result.
				try { if (os != null) os.close(); } catch (Exception ex) {}
				try { if (is != null) is.close(); } catch (Exception ex) {}
			}

			return null;
		}

		/**
		 * Each structure read from the input is standardized and then written as one line holding
		 * its canonical SMILES, name and hash key, separated by tabs.
		 */
		void doBatch (InputStream is, OutputStream os) throws Exception {
			MolStandardizer std = new MolStandardizer ();
			// The checkbox state is read once per batch, so changing it during a run has no effect
			// on that run.
			std.removeSaltOrSolvent
				(batchSaltStrippingCb.isSelected());
			MolImporter mi = new MolImporter (is); 
			PrintStream ps = new PrintStream (os);

			// One Molecule object is reused: each read replaces its contents, and read returns
			// false at the end of input.
			Molecule mol = new Molecule ();
			while (mi.read(mol)) {
				// count+1 is added before the text is joined, so with count 4 the message reads "5
				// processing name...", a one-based position.
				publish (count+1+" processing "
						 +mol.getName()+"...");
				std.standardize(mol);
				ps.println(MolStandardizer.canonicalSMILES(mol)
						   +"\t"+mol.getName()
						   +"\t"+MolStandardizer.hashKey(mol));
				// count is bumped only after the line is printed, so after a failure it holds the
				// number of structures fully written.
				++count;
			}
			// Closing the PrintStream also closes the output stream it wraps.
			ps.close();
			mi.close();
		}

		protected void process (java.util.List<String> mesg) {
			if (isDone()) return; // a late batch would hide what done() reports
			for (String s : mesg) {
				batchStatusLabel.setText(s);
			}
		}

		protected void done () {
			try {
				Throwable t = get ();
				if (t != null) {
					JOptionPane.showMessageDialog
						(StandardizerTool.this, t.getMessage(),
						 "Error", JOptionPane.ERROR_MESSAGE);
				}
				
				// Set even after an error, so the user sees how many structures got through before
				// it.
				batchStatusLabel.setText(count+" structure(s) processed!");
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog
					(StandardizerTool.this, ex.getMessage(),
					 "Error", JOptionPane.ERROR_MESSAGE);
			}

			goBtn.setEnabled(true);
		}
	}

	public StandardizerTool () {
		initUI ();
	}

	/**
	 * The file chooser is created only without JNLP. The JNLP branches use the web-start services
	 * instead and never touch chooser.
	 */
	protected void initUI () {
		if (!JNLP) {
			chooser = new JFileChooser ();
		}

		setLayout (new BorderLayout (0, 5));
		setBorder (BorderFactory.createEmptyBorder(1, 1, 1, 1));
		// The interactive pane fills the center, and the batch pane sits at the bottom.
		add (createInteractivePane ());
		add (createBatchPane (), BorderLayout.SOUTH);
	}

	Component createInteractivePane () {
		JPanel pane = new JPanel (new BorderLayout ());

		JSplitPane split = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT);
		split.setDividerSize(7);
		split.setLeftComponent(createInputPane ());
		split.setRightComponent(createOutputPane());
		pane.setBorder(BorderFactory.createCompoundBorder
					   (BorderFactory.createTitledBorder("Interactive"),
						BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		pane.add(split);

		return pane;
	}

	Component createInputPane () {
		JPanel pane = new JPanel (new BorderLayout (0, 5));
		pane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		pane.add(msketch);
		msketch.setCloseEnabled(false);

		cactusImportField = new JTextField ();
		cactusImportField.setToolTipText
			("Enter chemical identifier; e.g., methylene blue");
		Box hbox = Box.createHorizontalBox();
		hbox.add(importBtn = new JButton ("Import"));
		importBtn.setToolTipText
			("Import structure using NCI's resolver");
		hbox.add(Box.createHorizontalStrut(3));
		hbox.add(cactusImportField);

		// Shared by the field and the button, so pressing Enter in the field imports just as the
		// button does. An empty field shows an error instead of starting a task.
		ActionListener action = new ActionListener () {
				public void actionPerformed (ActionEvent e) {
					String text = cactusImportField.getText();
					if (text == null || text.length() == 0) {
						JOptionPane.showMessageDialog
							(StandardizerTool.this, 
							 "No identifier specified!", "Error", 
							 JOptionPane.ERROR_MESSAGE);
					}
					else {
						StructureImportTask task = 
							new StructureImportTask (text);
						task.execute();
					}
				}
			};
		cactusImportField.addActionListener(action);
		importBtn.addActionListener(action);

		JPanel control = new JPanel (new BorderLayout (5, 0));
		JPanel bp = new JPanel (new GridLayout (1, 2));
		((GridLayout)bp.getLayout()).setHgap(2);
		JButton btn;
		bp.add(btn = new JButton ("Standardize"));
		btn.setToolTipText("Standardize input structure");
		// Standardize and Clear go to actionPerformed, which dispatches on their lowercased
		// labels.
		btn.addActionListener(this);
		// Kept so StandardizerTask can disable and re-enable it.
		standardizerBtn = btn;
		bp.add(btn = new JButton ("Clear"));
		btn.addActionListener(this);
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
		pane.add(mview);
		pane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		// The columns are a right-aligned label, a 3dlu gap and a growing field, and the rows are
		// two lines with a 2dlu gap. Labels therefore go in column 1 and fields in column 3 of
		// rows 1 and 3.
		FormLayout layout = new FormLayout 
			("right:pref, 3dlu, fill:p:grow",
			 "p, 2dlu, p");
		CellConstraints cc = new CellConstraints ();
		PanelBuilder builder = new PanelBuilder (layout);
		builder.addLabel("SMILES", cc.xy(1, 1));
		builder.add(smilesOutputField = new JTextField (20), 
					cc.xy(3, 1));
		smilesOutputField.setToolTipText("Standardized SMILES");
		smilesOutputField.setEditable(false);
		builder.addLabel("HashKey", cc.xy(1, 3));
		builder.add(hashOutputField = new JTextField (20), 
					cc.xy(3, 3));
		hashOutputField.setEditable(false);
		hashOutputField.setToolTipText("Standardized HashKey");
		pane.add(builder.getPanel(), BorderLayout.SOUTH);

		return pane;
	}

	Component createBatchPane () {
		JPanel pane = new JPanel (new BorderLayout ());
		pane.setBorder(BorderFactory.createCompoundBorder
					   (BorderFactory.createTitledBorder("Batch"),
						BorderFactory.createEmptyBorder(2, 2, 2, 2))); 

		// Seven columns give button, gap, field, a 10dlu gap, button, gap, field. The second row
		// spans all seven columns through xyw.
		FormLayout layout = new FormLayout 
			("left:pref,3dlu,fill:p:grow,10dlu,right:pref,3dlu, fill:p:grow",
			 "fill:p, 3dlu, fill:p");
		CellConstraints cc = new CellConstraints ();
		PanelBuilder builder = new PanelBuilder (layout);
		JButton btn;
		builder.add(btn = new JButton ("Input"), cc.xy(1, 1));
		btn.setToolTipText("Specify input file");
		btn.addActionListener(this);
		builder.add(batchInputField = new JTextField (), cc.xy(3, 1));
		batchInputField.setEditable(false);
		builder.add(btn = new JButton ("Output"), cc.xy(5, 1));
		btn.setToolTipText("Specify output file");
		btn.addActionListener(this);
		builder.add(batchOutputField = new JTextField (), cc.xy(7, 1));
		batchOutputField.setEditable(false);

		Box box = Box.createHorizontalBox();
		box.add(batchSaltStrippingCb = new JCheckBox ("Salt/solvent stripping"));
		// Salt and solvent removal starts switched on for batch runs.
		batchSaltStrippingCb.setSelected(true);
		box.add(Box.createHorizontalStrut(10));
		box.add(batchStatusLabel = new JLabel ());
		box.add(Box.createHorizontalGlue());
		box.add(btn = new JButton ("Go"));
		goBtn = btn;
		btn.addActionListener(this);
		btn.setToolTipText("Standardizing structures in batch mode");
		builder.add(box, cc.xyw(1, 3, 7));

		pane.add(builder.getPanel());

		return pane;
	}

	public void actionPerformed (ActionEvent e) {
		// The action command defaults to the button text, so the lowercased labels standardize,
		// clear, input, output and go pick the branch. Import has its own listener and never
		// reaches this method.
		String action = e.getActionCommand().toLowerCase();
		if (action.equals("standardize")) {
			Molecule mol = msketch.getMol();
			// A null or atom-free sketch is rejected before any task starts.
			if (mol == null || mol.getAtomCount() == 0) {
				JOptionPane.showMessageDialog
					(this, "Empty molecule", "Error", 
					 JOptionPane.ERROR_MESSAGE);
				return;
			}

			try {
				StandardizerTask task = new StandardizerTask (mol);
				task.execute();
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog
					(this, ex.getMessage(),
					 "Error", JOptionPane.ERROR_MESSAGE);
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
					// The dialog starts at "." and offers only these structure file extensions.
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
						// The chosen file is stored on the field itself so the Go branch can fetch
						// it later.
						batchInputField.putClientProperty("file", file);
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog
						(this, ex.getMessage(),
						 "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			else {
				chooser.setDialogTitle("Please select input file");
				if (JFileChooser.APPROVE_OPTION == 
					chooser.showOpenDialog(this)) {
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
					// The save dialog is given empty content, and the handle it returns is what
					// the batch task later writes to.
					FileContents file = fss.saveFileDialog
						(null, null, new ByteArrayInputStream 
						 ("".getBytes("UTF-8")), null);
					if (file != null && file.canWrite()) {
						batchOutputField.setText(file.getName());
						batchOutputField.putClientProperty("file", file);
					}
					else {
						JOptionPane.showMessageDialog
							(this, "Can't open file for writing", "Error",
							 JOptionPane.ERROR_MESSAGE);
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog
						(this, ex.getMessage(), 
						 "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			else {
				chooser.setDialogTitle("Please select output file");
				if (JFileChooser.APPROVE_OPTION == 
					chooser.showOpenDialog(this)) {
					File file = chooser.getSelectedFile();
					// Only OK keeps the existing file as the output. Cancel, or closing the
					// question, stops the selection.
					if (file.exists()) {
						int ans = JOptionPane.showConfirmDialog
							(this, "File \""+file.getName()
							 +"\" exits; overwrite?",
							 "Warning", JOptionPane.OK_CANCEL_OPTION, 
							 JOptionPane.QUESTION_MESSAGE);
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
				// Both files must have been chosen; a missing one stops with its own message
				// before any task starts.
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
				new BatchStandardizerTask (input, output).execute();
			}
			else {
				// Outside JNLP the stored property is a File, so it is cast here.
				File input = (File)batchInputField.getClientProperty("file");
				if (input == null) {
					JOptionPane.showMessageDialog
						(this, "No input file specified!", "Error",
						 JOptionPane.ERROR_MESSAGE);
					return;
				}
				File output = 
					(File)batchOutputField.getClientProperty("file");
				if (output == null) {
					JOptionPane.showMessageDialog
						(this, "No output file specified!", "Error",
						 JOptionPane.ERROR_MESSAGE);
					return;
				}
				new BatchStandardizerTask (input, output).execute();
			}
		}
	}

	void clear () {
		// Resets the sketch, the first viewer slot and every text field of the interactive pane.
		// Batch files and settings are left as they are.
		msketch.setMol((Molecule)null);
		mview.setM(0, (Molecule)null);
		smilesOutputField.setText(null);
		hashOutputField.setText(null);
		statusLabel.setText(null);
		cactusImportField.setText(null);
	}

	/**
	 * Builds the frame on the event thread with JNLP left false, so batch files come from the
	 * Swing chooser.
	 */
	public static void main (String[] argv) throws Exception {
		SwingUtilities.invokeLater(new Runnable () {
				public void run () {
					JFrame f = new JFrame ("NCGC Structure Standardizer");
					f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					StandardizerTool st = new StandardizerTool ();
					f.getContentPane().add(st);
					f.pack();
					// Set after pack, so the window opens at 800 by 500 whatever size pack chose.
					f.setSize(800, 500);
					f.setVisible(true);
				}
			});
	}

	/**
	 * Entry point for web-start launches; it otherwise builds the same frame as main.
	 */
	public static class JnlpLaunch {
		public static void main (String[] argv) throws Exception {
			// Must be set before the panel is constructed, because initUI reads it to decide
			// whether to create a file chooser.
			JNLP = true;
			SwingUtilities.invokeLater(new Runnable () {
					public void run () {
						JFrame f = new JFrame 
							("NCGC Structure Standardizer");
						f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
						StandardizerTool st = new StandardizerTool ();
						f.getContentPane().add(st);
						f.pack();
						f.setSize(800, 500);
						f.setVisible(true);
					}
				});
		}
	}
}
