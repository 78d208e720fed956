/*
 * Command-line tool that copies ZooKeeper data to and from JSON through a Curator client. main
 * declares the options, parses them with Commons CLI, and dispatches on the exact --cmd value to
 * export, import, update or delete. Each branch checks its own required option and collects its
 * flags with their defaults. It then starts a client for --zkhost, calls ZKImportExportComponent,
 * and closes the client in a finally block. Export serializes a ZNodeDump to a file or standard
 * output, and import and update read one back from a file.
 */
package com.ixsadex.apollo.command;

import com.ixsadex.apollo.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.ZNodeDump;
import com.ixsadex.apollo.component.ZKImportExportComponent;
import com.netflix.config.DynamicPropertyFactory;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CLI to import or export data from/to Zookeeper
 */
public class ZKImportExportCli {
    private final static Logger LOG = LoggerFactory.getLogger(ZKImportExportCli.class);

    /**
     * ZKHOST and the names from CMD onward are long option names, and options are looked up on the
     * parsed CommandLine by these strings.
     */
    private static final String ZKHOST = "zkhost";

    /**
     * Accepted --cmd values, compared exactly and case-sensitively against the argument.
     */
    private static final String GET_ZNODE_COMMAND = "export";
    private static final String UPLOAD_ZNODE_COMMAND = "import";
    private static final String UPDATE_ZNODE_COMMAND = "update";
    private static final String DELETE_ZNODE_COMMAND = "delete";

    private static final String CMD = "cmd";
    private static final String PATH = "path";
    private static final String INCLUDE_PATHS = "include";
    private static final String EXCLUDE_PATHS = "exclude";
    private static final String FILE_NAME = "filename";
    private static final String HELP = "help";
    private static final String RECURSIVE = "recursive";
    private static final String NON_RECURSIVE = "non-recursive";
    /**
     * Long name for -e; export hands its value unchanged to getNodeInfo.
     */
    private static final String VALUES = "encode";
    private static final String OVERWRITE = "overwrite";
    private static final String EPHEMERAL = "ephemeral";

    /**
     * Dynamic property keys for the retry policy; startCurator falls back to 1000 ms and 3 retries
     * when they are unset.
     */
    private static final String CURATOR_ZK_BASE_SLEEP_MS = "curator.base.sleep.ms";
    private static final String CURATOR_ZK_MAX_RETRIES = "curator.max.retries";

    /**
     * Builds a client with exponential backoff retries, for example a 1000 ms base sleep and up to
     * 3 retries with the defaults, and starts it. Each caller pairs it with stopCurator in a
     * finally block.
     */
    private static CuratorFramework startCurator(String zkHost) {
        int baseSleepTimeMs = DynamicPropertyFactory.getInstance().getIntProperty(CURATOR_ZK_BASE_SLEEP_MS, 1000).get();
        int maxRetries = DynamicPropertyFactory.getInstance().getIntProperty(CURATOR_ZK_MAX_RETRIES, 3).get();
        CuratorFramework curator = ApolloCuratorFrameworkFactory.newClient(
                zkHost, new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries));
        LOG.debug("Starting " + curator);
        curator.start();
        return curator;
    }

    private static void stopCurator(CuratorFramework curator) {
        curator.close();
    }
    
    /**
     * Parses the arguments and runs at most one command.
     */
    public static void main(String[] args) throws Exception {

        CommandLineParser parser = new DefaultParser();
        Options options = new Options();
        // -z and -c are required, so leaving either out raises ParseException. The catch at the
        // end then prints the message and help, and main returns without calling System.exit.
        Option zkHostOption = Option.builder("z").hasArg().required().desc("Zookeeper Connect string").longOpt(ZKHOST).build();
        Option commandOption = Option.builder("c").hasArg().required().desc("Command to execute. " +
                "Valid commands: "+"'"+GET_ZNODE_COMMAND+"'"+", "+"'"+UPLOAD_ZNODE_COMMAND+"'"+", "+"'"+UPDATE_ZNODE_COMMAND+"'"+" "+", "+"'"+DELETE_ZNODE_COMMAND+"'"+".").longOpt(CMD).build();
        Option fileNameOption = Option.builder("f").hasArg().longOpt(FILE_NAME).desc("File to read/save data").build();
        Option znodePathOption = Option.builder("p").hasArg().longOpt(PATH).desc("ZNode path").build();
        // -r is read only by delete and -nr only by export, import and update, so each flag flips
        // the default of just the commands that read it.
        Option recursiveOption = Option.builder("r").hasArg(false).
                longOpt(RECURSIVE).desc("Perform recursive operations on znodes").build();
        Option nonRecursiveOption = Option.builder("nr").hasArg(false).
                longOpt(NON_RECURSIVE).desc("Do not perform recursive operations on znodes").build();
        Option overwriteOption = Option.builder("o").hasArg(false).
                longOpt(OVERWRITE).desc("Overwrite data for existing Znodes. Valid only with 'update' command").build();
        Option valuesOption = Option.builder("e").hasArg().
                longOpt(VALUES).desc("Type of encoding for znodes. (Valid options: 'none', 'utf-8', 'base64')").build();
        // hasArgs with a space separator lets a list follow the flag; for example, -ip /a /b and
        // -ip "/a /b" both yield [/a, /b].
        Option includes = Option.builder("ip").hasArgs().valueSeparator(' ').
                longOpt(INCLUDE_PATHS).desc("zk paths to include").build();
        Option excludes = Option.builder("ep").hasArgs().valueSeparator(' ').
                longOpt(EXCLUDE_PATHS).desc("zk paths to exclude").build();
        // No short name, so this flag can be given only as --ephemeral.
        Option ephemeralOption = Option.builder().hasArg(false).
                longOpt(EPHEMERAL).desc("Include ephemeral nodes while exporting znodes").build();
        options.addOption(zkHostOption);
        options.addOption(commandOption);
        options.addOption(znodePathOption);
        options.addOption(fileNameOption);
        options.addOption(excludes);
        options.addOption(includes);
        options.addOption(recursiveOption);
        options.addOption(nonRecursiveOption);
        options.addOption(valuesOption);
        options.addOption(overwriteOption);
        options.addOption(ephemeralOption);
        options.addOption(new Option("h", "help", false, "bring up this help page"));
        // One component and one JSON mapper serve whichever command runs; the mapper writes export
        // output and reads import and update files.
        ZKImportExportComponent zookeeperComponent = new ZKImportExportComponent();
        ObjectMapper objectMapper = ObjectMapperFactory.create();

        try {
            // parse the command line arguments
            CommandLine line = parser.parse( options, args );

            // Printing help does not stop processing, so the requested command still runs
            // afterwards.
            if(line.hasOption(HELP))
                printHelpMessage(options);

            //EXPORT ZNODE COMMANDS
            if(line.getOptionValue(CMD).equals(GET_ZNODE_COMMAND)){

                // Export needs a path; without one, help is printed and the JVM exits with status
                // 1 before any connection is made.
                if (!line.hasOption(PATH)) {
                    printHelpMessage(options);
                    System.out.println("-pathis required for command export");
                    System.exit(1);
                }

                String fileName = null;
                String zkHost = line.getOptionValue(ZKHOST);
                String path = line.getOptionValue(PATH);
                List<String> includePaths = null;
                List<String> excludePaths = null;
                // Export defaults are recursive unless -nr is given and ephemeral nodes left out
                // unless --ephemeral is given. Include, exclude and encoding stay null when their
                // options are absent.
                Boolean recursive = true;
                Boolean ephemeral = false;
                String values = null;

                if(line.hasOption(FILE_NAME))
                    fileName = line.getOptionValue(FILE_NAME);
                if(line.hasOption(INCLUDE_PATHS))
                    includePaths =  Arrays.asList(line.getOptionValues(INCLUDE_PATHS));
                if(line.hasOption(EXCLUDE_PATHS))
                    excludePaths = Arrays.asList(line.getOptionValues(EXCLUDE_PATHS));
                if(line.hasOption(NON_RECURSIVE))
                    recursive = false;
                if(line.hasOption(VALUES))
                    values = line.getOptionValue(VALUES);
                if(line.hasOption(EPHEMERAL))
                    ephemeral = true;

                // The client is started only after every argument has been read, and the finally
                // block closes it once the export completes or throws.
                CuratorFramework curator = startCurator(zkHost);
                try {
                    ZNodeDump zNodeDump = zookeeperComponent.getNodeInfo(curator, path, recursive, excludePaths, includePaths, values, ephemeral);
                    // The whole dump is held in memory as one JSON string before it is written
                    // anywhere.
                    String zNodeDumpAsString =  objectMapper.writeValueAsString(zNodeDump);
                    if (fileName != null) {
                        File file = new File(fileName);
                        // An existing file is never overwritten: the tool logs an error and exits
                        // with status 1 without writing.
                        if (file.exists()) {
                            LOG.error("File name '" + fileName + "' already exists");
                            System.exit(1);
                        }
                        FileUtils.writeStringToFile(file, zNodeDumpAsString, "UTF-8");
                        LOG.info("Data written to file '" + file.getAbsolutePath() + "'");
                    }
                    else {
                        // With no -f the JSON goes to standard output, so it can be redirected or
                        // piped.
                        System.out.println(zNodeDumpAsString);
                    }

                }
                catch (Exception e) {
                    // The arguments are logged for context and the exception is rethrown, so main
                    // ends with it after the finally block closes the client.
                    LOG.error("Exception while processing args '" + Arrays.asList(args) + "'");
                    throw e;
                }
                finally {
                    stopCurator(curator);
                }
            }
            // IMPORT ZNODE COMMAND
            else if(line.getOptionValue(CMD).equals(UPLOAD_ZNODE_COMMAND)){
                // Import needs -f; a missing one takes the same help-and-exit path as export.
                if (!line.hasOption(FILE_NAME)) {
                    printHelpMessage(options);
                    System.out.println("-filename required for command import");
                    System.exit(1);
                }

                String fileName = line.getOptionValue(FILE_NAME);
                String zkHost = line.getOptionValue(ZKHOST);
                List<String> includePaths = null;
                List<String> excludePaths = null;
                // Import recurses unless -nr is given; -e, --ephemeral and -o are not read here.
                Boolean recursive = true;

                if(line.hasOption(INCLUDE_PATHS))
                    includePaths =  Arrays.asList(line.getOptionValues(INCLUDE_PATHS));
                if(line.hasOption(EXCLUDE_PATHS))
                    excludePaths = Arrays.asList(line.getOptionValues(EXCLUDE_PATHS));
                if(line.hasOption(NON_RECURSIVE))
                    recursive = false;

                File file = new File(fileName);

                // The file is checked and parsed before connecting, so a missing file or invalid
                // JSON fails without contacting ZooKeeper.
                if (!file.exists()) {
                    LOG.error("Could not locate file at path '" + file.getAbsolutePath() + "'");
                    System.exit(1);
                }

                ZNodeDump zNodeDump = objectMapper.readValue(file, ZNodeDump.class);

                CuratorFramework curator = startCurator(zkHost);
                try {
                    zookeeperComponent.uploadZKData(curator, recursive, excludePaths, includePaths, zNodeDump);
                }
                catch (Exception e) {
                    LOG.error("Exception while processing args '" + Arrays.asList(args) + "'");
                    throw e;
                }
                finally {
                    stopCurator(curator);
                }
            }
            // UPDATE ZNODE COMMAND
            else if(line.getOptionValue(CMD).equals(UPDATE_ZNODE_COMMAND)){
                if (!line.hasOption(FILE_NAME)) {
                    printHelpMessage(options);
                    System.out.println("-filename required for command update");
                    System.exit(1);
                }

                String fileName = line.getOptionValue(FILE_NAME);
                String zkHost = line.getOptionValue(ZKHOST);
                List<String> includePaths = null;
                List<String> excludePaths = null;
                Boolean recursive = true;
                // Update adds an overwrite flag, false unless -o is given, which is passed along
                // with the parsed dump.
                Boolean overwrite = false;

                if(line.hasOption(INCLUDE_PATHS))
                    includePaths =  Arrays.asList(line.getOptionValues(INCLUDE_PATHS));
                if(line.hasOption(EXCLUDE_PATHS))
                    excludePaths = Arrays.asList(line.getOptionValues(EXCLUDE_PATHS));
                if(line.hasOption(NON_RECURSIVE))
                    recursive = false;
                if(line.hasOption(OVERWRITE))
                    overwrite = true;

                File file = new File(fileName);

                if (!file.exists()) {
                    LOG.error("Could not locate file at path'" + file.getAbsolutePath() + "'");
                    System.exit(1);
                }

                ZNodeDump zNodeDump = objectMapper.readValue(file, ZNodeDump.class);

                CuratorFramework curator = startCurator(zkHost);
                try {
                    zookeeperComponent.updateZKData(curator, recursive, excludePaths, includePaths, overwrite, zNodeDump);
                }
                catch (Exception e) {
                    LOG.error("Exception while processing args '" + Arrays.asList(args) + "'");
                    throw e;
                }
                finally {
                    stopCurator(curator);
                }
            }
            // DELETE ZNODE COMMAND
            else if(line.getOptionValue(CMD).equals(DELETE_ZNODE_COMMAND)){
                if (!line.hasOption(PATH)) {
                    printHelpMessage(options);
                    System.out.println("-path required for command delete");
                    System.exit(1);
                }

                String zkHost = line.getOptionValue(ZKHOST);
                String path = line.getOptionValue(PATH);
                // Delete is non-recursive unless -r is given, the reverse of the other commands,
                // which recurse unless -nr is given.
                Boolean recursive = false;

                if(line.hasOption(RECURSIVE))
                    recursive = true;

                CuratorFramework curator = startCurator(zkHost);
                try {
                    zookeeperComponent.deleteZKData(curator, path, recursive);
                }
                catch (Exception e) {
                    LOG.error("Exception while processing args '" + Arrays.asList(args) + "'");
                    throw e;
                }
                finally {
                    stopCurator(curator);
                }
            }
            else{
                // Any other --cmd value is logged, and the JVM exits with status 1.
                LOG.error("Unknown value '" + line.getOptionValue(CMD) + "' for argument '" + CMD + "'" );
                System.exit(1);
            }
        }
        catch( ParseException exp ) {
            System.out.println( "Parsing exception: " + exp.getMessage() );
            printHelpMessage(options);
        }
    }
    
    /**
     * Prints the Commons CLI usage listing under the class's canonical name, followed by fixed
     * usage templates and concrete examples.
     */
    private static void printHelpMessage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(ZKImportExportCli.class.getCanonicalName(), options);
        System.out.println("Examples:");
        System.out.println("zkImportExport.sh -z {zk_host} -cmd get -path {zk_path} -filename {file_to_write_json} -ip {inclusion_path1} . . {inclusion_pathn} (Optional) -ep {exclusion_path1} . . {exclusion_pathn} (Optional) -nr (Optional) -e {encode_type} (Optional) --ephemeral (Optional)");
        System.out.println("zkImportExport.sh -z {zk_host} -cmd upload -filename {file_to_read_json} -ip {inclusion_path1} . . {inclusion_pathn} (Optional) -ep {exclusion_path1} . . {exclusion_pathn} (Optional) -nr (Optional)");
        System.out.println("zkImportExport.sh -z {zk_host} -cmd update -filename {file_to_read_json} -ip {inclusion_path1} . . {inclusion_pathn} (Optional) -ep {exclusion_path1} . . {exclusion_pathn} (Optional) -nr (Optional) -o (Optional)");
        System.out.println("zkImportExport.sh -z {zk_host} -cmd delete -path {zk_path} -r (Optional)");

        System.out.println("zkImportExport.sh -zkhost localhost:9983 -cmd export -path /lucid -filename znode_lucid_dump.json");
        System.out.println("zkImportExport.sh -zkhost localhost:9983 -cmd import -filename znode_lucid_dump.json");
        System.out.println("zkImportExport.sh -zkhost localhost:9983 -cmd update -filename znode_lucid_dump.json");
        System.out.println("zkImportExport.sh -zkhost localhost:9983 -cmd delete -path /lucid/test");
    }
 }
