package samples.data;

import flex.data.ChangeObject;
import flex.messaging.io.amf.ASObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain class, not an assembler, behind the data destination note: its configuration names
 * fill(String) as fill-method, get(Map) as get-method, count(String) as count-method and
 * sync(List) as sync-method. Notes are maps with an integer "id" and a "topic".
 */
public class NoteService
{
    private final Map<Integer, Map> notes = new LinkedHashMap<Integer, Map>();
    private int lastId;

    /**
     * Returns copies of the notes of a topic in the order they were created.
     *
     * @param topic the topic
     * @return the notes
     */
    public synchronized List<Map> fill(String topic)
    {
        List<Map> result = new ArrayList<Map>();
        for (Map note : notes.values())
        {
            if (topic.equals(note.get("topic")))
                result.add(copy(note));
        }
        return result;
    }

    /**
     * Returns a copy of a note.
     *
     * @param identity the identity, {id: n}
     * @return the note, or null
     */
    public synchronized Map get(Map identity)
    {
        Map note = notes.get(((Number)identity.get("id")).intValue());
        return note == null ? null : copy(note);
    }

    /**
     * Returns the number of notes of a topic.
     *
     * @param topic the topic
     * @return the number of notes
     */
    public synchronized int count(String topic)
    {
        return fill(topic).size();
    }

    /**
     * Applies the changes of a batch in order: a create stores the note under the next id, an
     * update whose changed properties no longer hold their previous values on the stored note is
     * a conflict carrying the stored note, a delete removes the note.
     *
     * @param changes the ChangeObjects of the batch
     */
    public synchronized void sync(List<ChangeObject> changes)
    {
        for (ChangeObject change : changes)
        {
            if (change.isCreate())
            {
                Map note = (Map)change.getNewVersion();
                note.put("id", ++lastId);
                notes.put(lastId, copy(note));
                change.processed();
                continue;
            }
            Integer id = ((Number)change.getObjectId()).intValue();
            Map stored = notes.get(id);
            if (stored == null)
                change.fail("No note " + id);
            else if (change.isDelete())
            {
                notes.remove(id);
                change.processed();
            }
            else if (!change.getConflictingPropertyNames(stored, true).isEmpty())
                change.conflict(copy(stored), true);
            else
            {
                notes.put(id, copy((Map)change.getNewVersion()));
                change.processed();
            }
        }
    }

    private static Map copy(Map note)
    {
        ASObject copy = new ASObject();
        copy.putAll(note);
        return copy;
    }
}
