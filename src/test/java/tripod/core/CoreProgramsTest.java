/*
 * Runs the main methods of several core classes under Console.run and checks their printed
 * self-checks, plus a few direct calls that the output alone does not show.
 */
package tripod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import testutil.Console;
import tripod.core.auth.Credential;

/**
 * The self-check programs of tripod.core.
 */
public class CoreProgramsTest {
    @Test
    public void contextIdsRoundTripAndValidate () throws Exception {
        String out = Console.run(() -> TripodContext.main(new String[0]));
        String[] lines = out.split("\n");
        // The first ten printed lines are round-trip checks, each ending in "...true".
        for (int i = 0; i < 10; ++i) {
            assertTrue(lines[i], lines[i].endsWith("...true"));
        }
        // (?s) lets .* span lines, so the id line may appear anywhere in the output.
        assertTrue(out, out.matches("(?s).*Id: \\S+\\.\\.\\. valid\\? true\n.*"));
        assertTrue(TripodContext.isValidContextId(TripodContext.getContextId()));
    }

    @Test
    public void entityIdsAreLettersAndUnique () throws Exception {
        String out = Console.run(() -> EntityIdGenerator.main(new String[0]));
        Set<String> ids = new HashSet<String>();
        for (String line : out.split("\n")) {
            for (String id : line.split(" ")) {
                // Tokens are collected in a set, so the count of 2000 below counts distinct ids
                // only.
                assertTrue(id, id.matches("[A-Za-z]+"));
                ids.add(id);
            }
        }
        assertEquals(2000, ids.size());
        // The same input yields the same id on two calls.
        assertEquals(EntityIdGenerator.getEntityId("same"), EntityIdGenerator.getEntityId("same"));
    }

    @Test
    public void clinicalTrialStudyIsParsed () throws Exception {
        String out = Console.run(() -> DefaultClinicalTrial.main
                                 (new String[]{"src/test/resources/ct/NCT00000500.xml"}));
        assertTrue(out, out.contains("CtPrimaryId:NCT00000500"));
        assertTrue(out, out.contains("CtInterventionNames:aspirin caffeine,"));
        assertTrue(out, out.contains("Name:A Trial of Aspirin and Caffeine in Stroke Prevention"));
        assertTrue(out, out.contains("CtSponsors:Example Heart Institute Example University"));
        assertTrue(out, out.contains("CtNumberEnrolled:120"));
        // The expected text stops before the time zone, which Date.toString takes from the JVM's
        // default.
        assertTrue(out, out.contains("CtStartDate:Mon Mar 01 00:00:00"));
    }

    @Test
    public void credentialSurvivesSerialization () throws Exception {
        String out = Console.run(() -> Credential.main(new String[0]));
        assertTrue(out, out.startsWith("OK!"));
    }
}
