package tripod.util.registrar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import tripod.core.DataSource;
import tripod.core.DefaultGene;
import tripod.core.GeneRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.DefaultDataSource;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceLocator;

/**
 * Loads genes from an Entrez gene text file (NCBI gene_info) into the gene registry, one
 * tab-separated record per line; # lines are comments.
 */
public class EntrezGeneRegistrar implements Registrar {
    private static final Logger logger = Logger.getLogger(EntrezGeneRegistrar.class
                    .getName());

    private GeneRegistry generg;
    private XRef xref;

    public EntrezGeneRegistrar(DataSource dst) throws Exception {
        DataSourceLocator locator = new DataSourceLocator(
                            dst);
        generg = locator.getRegistry(GeneRegistry.class);
        xref = locator.getRegistry(XRefRegistry.class)
            .createXRef("Entrez Gene", XRef.Type.Database);
    }

    public void register(InputStream is, int nthreads)
                    throws Exception {
    }

    /**
     * Each line must split into at least eleven columns; a shorter line throws. A "-" in a column
     * means no value and leaves that gene field unset.
     */
    public void registerEntrez(InputStream is)
                    throws IOException, RegistryException {
        // a registration needs an xref
        RegistrationConfig config = new RegistrationConfig(xref);

        BufferedReader br = new BufferedReader(
                                               new InputStreamReader(is));
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#"))
                continue;
            String[] toks = line.split("\t");
            DefaultGene gene = new DefaultGene();
            gene.setTaxid(toks[0]);
            gene.setGeneid(toks[1]); // gene id

            // gene symbol
            if (!toks[2].equals("-")) {
                gene.setSymbol(toks[2]);
            }
            // Column 10, when present, replaces the symbol taken from column 2.
            if (!toks[10].equals("-")) {
                gene.setSymbol(toks[10]);
            }
            if (!toks[6].equals("-")) {
                gene.setChromosome(toks[6]);
            }
            if (!toks[8].equals("-")) {
                gene.setDescription(toks[8]);
            }
            if (!toks[4].equals("-")) {
                // Synonyms in column 4 are separated by '|'.
                String[] syns = toks[4].split("\\|");
                gene.setSynonyms(syns);
            }

            // Each gene is registered as soon as its line is parsed, with the same
            // configuration for every line.
            generg.register(config, gene);
        }
    }

    public static void main(String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("Usage: EntrezGeneRegistrar entrez_data_file"
                               + " [url=URL] [user=USER] [pass=PASS]");
            System.exit(1);
        }

        String url = "http://localhost:8207/tripod";
        String user = "guest";
        String pass = "guest";
        for (int i = 1; i < argv.length; ++i) {
            String[] toks = argv[i].split("=", 2);
            if (toks.length != 2) {
                logger.warning("Invalid option ignored: " + argv[i]);
            } else if (toks[0].equalsIgnoreCase("url")) {
                url = toks[1];
            } else if (toks[0].equalsIgnoreCase("user")) {
                user = toks[1];
            } else if (toks[0].equalsIgnoreCase("pass")) {
                pass = toks[1];
            }
        }

        DataSource ds = new DefaultDataSource(url);
        ds.setCredential(new Credential(user, pass));
        InputStream is = new FileInputStream(argv[0]);
        new EntrezGeneRegistrar(ds).registerEntrez(is);
        is.close();
    }

}
