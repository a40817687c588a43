/*
 * Entity for a link between two entity ids, whose own id is built as source plus "-" plus target.
 * The source and target ids are kept as transient fields. On deserialization, readObject rebuilds
 * them by splitting the inherited id. An optional annotation is stored as a keyed property.
 */
package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultLinkEntity extends DefaultEntity implements LinkEntity {
	private static final long serialVersionUID = -4319068331244883043L;
	private static Logger logger = 
		Logger.getLogger(DefaultLinkEntity.class.getName());
	
	/**
	 * Transient: rebuilt from the id in readObject, never written to the stream.
	 */
	private transient String sourceId;
	private transient String targetId;
	
	protected DefaultLinkEntity () {
	}
	
	/**
	 * Example: source "A" and target "B" give the entity id "A-B".
	 */
	public DefaultLinkEntity (String sourceId, String targetId) {
		super (sourceId+"-"+targetId);
		
		this.sourceId = sourceId;
		this.targetId = targetId;
	}
	
	public void setAnnotation (Object value) {
		set ("LinkAnno", value);
	}
	
	public Object getAnnotation () {
		return get ("LinkAnno", false);
	}
	
	public String getSource () { return sourceId; }
	public String getTarget () { return targetId; }
	
	/**
	 * Returns the end opposite entId, or null when entId matches neither end. Example: on link
	 * "A-B", "A" gives "B" and "B" gives "A". A null entId throws NullPointerException.
	 */
	public String getOtherLink (String entId) {
		if (entId.equals(sourceId))
			return targetId;
		if (entId.equals(targetId))
			return sourceId;
		return null;
	}
	
	protected String toStringCustom () {
		return ",source:"+getSource()+",target:"+getTarget();
	}
	
	/**
	 * Ignore the source/target data members for serialization
	 * because they are already encoded in the id
	 */
	private void writeObject (ObjectOutputStream out) throws IOException {
	}
	
	private void readObject (ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		String id = getId(); // must have already been decoded!
		if (id != null) {
			// An id whose parts themselves contain '-' splits into more than two tokens. Example:
			// "A-B-C" gives three tokens, so source and target stay unset and only a warning is
			// logged.
			String[] toks = id.split("-");
			if (toks.length == 2) {
				sourceId = toks[0];
				targetId = toks[1];
			}
			else {
				logger.log(Level.WARNING, 
					"Id for LinkEntity is not in expected format: "+id);
			}
		}
	}
}
