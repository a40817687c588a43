/*
 * Presents a local PersistencePlatform as an assay source whose selection tree has a "My Assays"
 * branch for this source's own assays and a "Cache" branch that groups, by source name, the assays
 * stored for every other registered source. Setting a platform builds the nested selection model
 * and fills it through getLatestUpdates. Paths under "Cache" are mapped back to the owning source,
 * with their two leading nodes dropped, before results are loaded. importAssay stores a new assay
 * under "My Assays" and then refreshes the tree.
 */
package gov.nih.ncgc.assay.sources;

import gov.nih.ncgc.assay.AbstractAssaySource;
import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.assay.AssayResults;
import gov.nih.ncgc.assay.AssaySelectionModel;
import gov.nih.ncgc.assay.AssaySelectionNode;
import gov.nih.ncgc.assay.AssaySource;
import gov.nih.ncgc.spotlite.AssayResultsTableModel;
import gov.nih.ncgc.spotlite.PersistencePlatform;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.swing.tree.TreePath;

/**
 * Assay source for local SpotLite repository.
 */
public class LocalSpotliteAssaySource extends AbstractAssaySource {
	private static final long serialVersionUID = 12242007L;

	public static final String NAME = "Workspace";
	public static final String URL = "http://localhost:8008";
	/**
	 * Stays null until setPlatform gets a non-null value; getAssayResults, importAssay and the
	 * model all dereference it.
	 */
	private PersistencePlatform platform;
	
	static class AssaySelectionModelSpotliteLocal extends AssaySelectionModel {
		private static final long serialVersionUID = 12242007L;

		/**
		 * Back-reference used to reach the platform; being transient, it is not written with the
		 * model.
		 */
		private transient LocalSpotliteAssaySource source;

		public AssaySelectionModelSpotliteLocal (LocalSpotliteAssaySource source) {
			this (source, new AssaySelectionNode ());
		}

		public AssaySelectionModelSpotliteLocal (LocalSpotliteAssaySource source,
		                                         AssaySelectionNode root) {
			super (root);
			this.source = source;
		}

		/**
		 * This method needs to be way improved to remove and update 
		 * as well!
		 */
		@Override
		public void getLatestUpdates () throws Exception {
			AssaySelectionNode root = (AssaySelectionNode)getRoot();
			AssaySelectionNode personal = null;
			PersistencePlatform platform = source.getPlatform();
			// Each of this source's assays is passed to root.add whether or not it is new, so its
			// count is refetched; changes counts only those whose path was absent.
			Assay[][] assays = platform.getAssays(source); // personal assays
			int changes = 0;
			if (assays.length > 0) {
				for (int i = 0; i < root.getChildCount() 
					     && personal == null; ++i) {
					AssaySelectionNode child = 
						(AssaySelectionNode)root.getChildAt(i);
					if (child.getAssay().getName().equals("My Assays"))
						personal = child;
				}
				
				// "My Assays" is created only when this source has at least one assay.
				if (personal == null) {
					personal = new AssaySelectionNode
						(new Assay ("My Assays"));
					root.add(personal);
				}

				for (int i = 0; i < assays.length; ++i) {
					if (root.getPath(assays[i]) == null) {
						++changes;
					}
					AssaySelectionNode node = root.add(assays[i]);
					try {
						node.setCount(platform
							      .getAssayResultsCount
							      (source, assays[i]));
					}
					catch (SQLException ex) {
						// A failed count lookup is printed and the loop moves on to the next
						// assay.
						ex.printStackTrace();
					}
				}
			}

			AssaySelectionNode cache = null;
			Enumeration<AssaySource> sources = PersistencePlatform.getSources();
			while (sources.hasMoreElements()) {
				AssaySource as = sources.nextElement();
				// Identity check skips this source, so its assays appear only under "My Assays"
				// and never in the cache.
				if (as != source) {
					assays = platform.getAssays(as);
					if (assays.length > 0) {
						if (cache == null) {
							for (int i = 0; i < root.getChildCount()
								     && cache == null; ++i) {
								AssaySelectionNode child =
									(AssaySelectionNode)root.getChildAt(i);
								if (child.getAssay().getName().equals("Cache"))
									cache = child;
							}
							
							if (cache == null) {
								cache = new AssaySelectionNode
									(new Assay ("Cache"));
								// Cache nodes go through insertNodeInto, so tree listeners hear of
								// each insertion.
								insertNodeInto (cache, root, 
										root.getChildCount());
							}
						}
						
						AssaySelectionNode snode = null;
						for (int i = 0; i < cache.getChildCount()
							     && snode == null; ++i) {
							AssaySelectionNode child = 
								(AssaySelectionNode)cache.getChildAt(i);
							if (child.getAssay().getName()
							    .equals(as.getName()))
								snode = child;
						}
						
						if (snode == null) {
							snode = new AssaySelectionNode (as.getName());
							insertNodeInto (snode, cache, 
									cache.getChildCount());
						}
						
						for (int i = 0; i < assays.length; ++i) {
							// Only assays missing under this source's node are added, counted and
							// sized; existing nodes keep their counts.
							if (snode.getPath(assays[i]) == null) {
								++changes;
								AssaySelectionNode node = 
									snode.add(assays[i]);
								try {
									node.setCount(platform
										      .getAssayResultsCount
										      (as, assays[i]));
								}
								catch (SQLException ex) {
									ex.printStackTrace();
								}
								
								modelSupport.fireTreeStructureChanged
									(new TreePath (getPathToRoot (node)));
							}
						}
					}
				}
			}
			
			// The root is reset and refreshed() called only when an assay was new; a second run
			// against an unchanged platform leaves changes at 0.
			if (changes > 0) {
				setRoot (root);
				refreshed ();
			}
		}
	}

	
	public LocalSpotliteAssaySource () {
		this (null);
	}

	public LocalSpotliteAssaySource (PersistencePlatform platform) {
		super (NAME, URL);
		setPlatform (platform);
	}

	public PersistencePlatform getPlatform () {
		return platform;
	}

	/**
	 * A null platform leaves the current selection model in place; if the first update throws, the
	 * trace is printed and the new model is not installed.
	 */
	public void setPlatform (PersistencePlatform platform) {
		this.platform = platform;
		if (platform != null) {
			AssaySelectionModel model = 
				new AssaySelectionModelSpotliteLocal (this);
			try {
				model.getLatestUpdates();
				setSelectionModel (model);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void getAssayResults (Assay[] path) throws Exception {
		// load everything up front! a Cache path is the owning source's assay
		AssayResultsTableModel model = platform.getAssayResults
			(getAssaySource (path), getCanonicalAssay (path));

		// row keeps counting across batches; getRowCount() covers all loaded rows
		for (int row = 0;;) {
			// With batches of 100, rows 0 to 99 are fired, then nextBatch grows getRowCount and
			// the loop resumes at row 100 until nextBatch returns false.
			if (row < model.getRowCount()) {
				AssayResults ar = model.getAssayResults(row);
				fireAssayResultsUpdate (path, ar.getSubstance(), ar);
				++row;
			}
			else {
				if (!model.nextBatch()) {
					break;
				}
			}
		}
	}

	/**
	 * For [Cache, S, X, Y] this returns [X, Y]; every other path is returned as given. A Cache
	 * path needs at least two elements, or the array size goes negative.
	 */
	public Assay[] getCanonicalAssay (Assay[] path) {
		// we do aliasing...
		String name = path[0].getName();
		if (name.equals("Cache")) {
			Assay[] assay = new Assay[path.length-2];
			for (int i = 0; i < assay.length; ++i)
				assay[i] = path[i+2];
			path = assay;
		}
		else if (name.equals("My Assays")) {
			
		}

		return path;
	}

	/**
	 * Under "Cache" the second element names the owning source, which the platform looks up; any
	 * other path belongs to this source.
	 */
	public AssaySource getAssaySource (Assay[] assay) {
		AssaySource source = this;
		if (assay[0].getName().equals("Cache")) {
			// we're in the cache so get the source!
			source = platform.getAssaySource(assay[1].getName());
		}
		return source;
	}

	public Assay[] importAssay (Assay assay, String file)
		throws SQLException, IOException {
		// The path is always [My Assays, assay] and is returned so the caller can select it.
		Assay[] path = new Assay[2];
		path[0] = new Assay ("My Assays");
		path[1] = assay;

		// create the assay, and import the data!
		int cnt = platform.importAssay(this, path, file);
		
		// update the selected model
		AssaySelectionNode root = 
			(AssaySelectionNode)getSelectionModel().getRoot();
		AssaySelectionNode leaf = root.add(path);
		leaf.setCount(cnt); 
		getSelectionModel().setRoot(root);
			
		// A failing refresh is only printed; the import and its returned path still stand.
		try {
			getSelectionModel().getLatestUpdates();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return path;
	}

	/*
	 * don't serialize
	 */

	private void writeObject (ObjectOutputStream out) throws IOException {
	}

	/**
	 * Neither hook calls the default read or write, so platform is never stored and is null after
	 * deserialization.
	 */
	private void readObject (ObjectInputStream in)
		throws IOException, ClassNotFoundException {
	}
}
