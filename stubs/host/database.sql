-- Seed of the stand-in single-instance database 'orcl' (H2 script, run in Oracle mode by the
-- SQL engine stand-in for every SID that does not start with '+'). It creates and fills the
-- dictionary views the code queries, as plain tables. Paths are relative to the host folder.

create table v$database (name varchar2(9), db_unique_name varchar2(30), dbid bigint,
  database_role varchar2(16), log_mode varchar2(12), fs_failover_status varchar2(22));
insert into v$database values ('orcl', 'orcl', 1234567890, 'PRIMARY', 'ARCHIVELOG', 'DISABLED');

create table v$instance (instance_name varchar2(16), version varchar2(17), status varchar2(12));
insert into v$instance values ('orcl', '11.1.0.6.0', 'OPEN');

create table gv$instance (inst_id integer, instance_name varchar2(16), host_name varchar2(64));
insert into gv$instance values (1, 'orcl', '');

create table v$parameter (name varchar2(80), value varchar2(4000));
insert into v$parameter values ('db_name', 'orcl');
insert into v$parameter values ('db_unique_name', 'orcl');
insert into v$parameter values ('db_domain', '');
insert into v$parameter values ('db_block_size', '8192');
insert into v$parameter values ('compatible', '11.1.0.0.0');
insert into v$parameter values ('cluster_database', 'FALSE');
insert into v$parameter values ('undo_management', 'AUTO');
insert into v$parameter values ('undo_tablespace', 'UNDOTBS1');
insert into v$parameter values ('control_files', 'oradata/orcl/control01.ctl, oradata/orcl/control02.ctl');
insert into v$parameter values ('db_create_file_dest', '');
insert into v$parameter values ('db_recovery_file_dest', 'flash');
insert into v$parameter values ('db_recovery_file_dest_size', '2147483648');
insert into v$parameter values ('dispatchers', '(PROTOCOL=TCP) (SERVICE=orclXDB)');
insert into v$parameter values ('audit_file_dest', 'admin/orcl/adump');
insert into v$parameter values ('background_dump_dest', 'admin/orcl/bdump');
insert into v$parameter values ('core_dump_dest', 'admin/orcl/cdump');
insert into v$parameter values ('user_dump_dest', 'admin/orcl/udump');
insert into v$parameter values ('local_listener', '');
insert into v$parameter values ('remote_listener', '');
insert into v$parameter values ('remote_login_passwordfile', 'EXCLUSIVE');
insert into v$parameter values ('dg_broker_start', 'FALSE');
insert into v$parameter values ('dg_broker_config_file1', 'home/db_1/dbs/dr1orcl.dat');
insert into v$parameter values ('dg_broker_config_file2', 'home/db_1/dbs/dr2orcl.dat');
insert into v$parameter values ('spfile', 'home/db_1/dbs/spfileorcl.ora');

create table v$thread (thread# integer, status varchar2(6), enabled varchar2(8), instance varchar2(80));
insert into v$thread values (1, 'OPEN', 'PUBLIC', 'orcl');

-- the database does not use ASM: no clients
create table v$asm_client (group_number integer, instance_name varchar2(64), db_name varchar2(8), status varchar2(12));
create table gv$asm_client (inst_id integer, group_number integer, instance_name varchar2(64), db_name varchar2(8), status varchar2(12));
create table v$asm_diskgroup (group_number integer, name varchar2(30), state varchar2(11), type varchar2(6), total_mb bigint, free_mb bigint);
create table gv$asm_diskgroup (inst_id integer, name varchar2(30), state varchar2(11));

create table v$recovery_file_dest (name varchar2(513), space_limit bigint, space_used bigint,
  space_reclaimable bigint, number_of_files integer);
insert into v$recovery_file_dest values ('flash', 2147483648, 157286400, 52428800, 6);

create table v$archive_dest (dest_id integer, dest_name varchar2(256), status varchar2(9),
  target varchar2(7), destination varchar2(256));
insert into v$archive_dest values (1, 'LOG_ARCHIVE_DEST_1', 'VALID', 'PRIMARY', 'USE_DB_RECOVERY_FILE_DEST');
insert into v$archive_dest values (2, 'LOG_ARCHIVE_DEST_2', 'INACTIVE', 'PRIMARY', null);
insert into v$archive_dest values (3, 'LOG_ARCHIVE_DEST_3', 'INACTIVE', 'PRIMARY', null);

create table v$controlfile (status varchar2(7), name varchar2(513));
insert into v$controlfile values (null, 'oradata/orcl/control01.ctl');
insert into v$controlfile values (null, 'oradata/orcl/control02.ctl');

create table v$datafile (file# integer, name varchar2(513), status varchar2(7), bytes bigint, block_size bigint);
insert into v$datafile values (1, 'oradata/orcl/system01.dbf', 'SYSTEM', 734003200, 8192);
insert into v$datafile values (2, 'oradata/orcl/sysaux01.dbf', 'ONLINE', 471859200, 8192);
insert into v$datafile values (3, 'oradata/orcl/undotbs01.dbf', 'ONLINE', 99614720, 8192);
insert into v$datafile values (4, 'oradata/orcl/users01.dbf', 'ONLINE', 5242880, 8192);

create table v$tempfile (file# integer, name varchar2(513), status varchar2(7), bytes bigint, block_size bigint);
insert into v$tempfile values (1, 'oradata/orcl/temp01.dbf', 'ONLINE', 20971520, 8192);

create table dba_temp_files (file_name varchar2(513), file_id integer, tablespace_name varchar2(30),
  bytes bigint, autoextensible varchar2(3), increment_by bigint, maxblocks bigint);
insert into dba_temp_files values ('oradata/orcl/temp01.dbf', 1, 'TEMP', 20971520, 'YES', 80, 4194302);

create table dba_data_files (file_name varchar2(513), file_id integer, tablespace_name varchar2(30),
  bytes bigint, autoextensible varchar2(3));
insert into dba_data_files values ('oradata/orcl/system01.dbf', 1, 'SYSTEM', 734003200, 'YES');
insert into dba_data_files values ('oradata/orcl/sysaux01.dbf', 2, 'SYSAUX', 471859200, 'YES');
insert into dba_data_files values ('oradata/orcl/undotbs01.dbf', 3, 'UNDOTBS1', 99614720, 'YES');
insert into dba_data_files values ('oradata/orcl/users01.dbf', 4, 'USERS', 5242880, 'YES');

create table dba_tablespaces (tablespace_name varchar2(30), contents varchar2(9), status varchar2(9));
insert into dba_tablespaces values ('SYSTEM', 'PERMANENT', 'ONLINE');
insert into dba_tablespaces values ('SYSAUX', 'PERMANENT', 'ONLINE');
insert into dba_tablespaces values ('UNDOTBS1', 'UNDO', 'ONLINE');
insert into dba_tablespaces values ('TEMP', 'TEMPORARY', 'ONLINE');
insert into dba_tablespaces values ('USERS', 'PERMANENT', 'ONLINE');

create table v$archived_log (recid integer, name varchar2(513), thread# integer, sequence# integer, status varchar2(1));
insert into v$archived_log values (1, 'flash/ORCL/archivelog/o1_mf_1_5.arc', 1, 5, 'D');
insert into v$archived_log values (2, 'flash/ORCL/archivelog/o1_mf_1_6.arc', 1, 6, 'A');
insert into v$archived_log values (3, 'flash/ORCL/archivelog/o1_mf_1_7.arc', 1, 7, 'A');

create table v$backup_set (set_stamp bigint, set_count integer, backup_type varchar2(1), pieces integer);
insert into v$backup_set values (640000001, 1, 'D', 1);
insert into v$backup_set values (640000002, 2, 'L', 1);

create table v$backup_piece (set_stamp bigint, set_count integer, piece# integer, handle varchar2(513), status varchar2(1));
insert into v$backup_piece values (640000001, 1, 1, 'flash/ORCL/backupset/o1_mf_nnndf_1.bkp', 'A');
insert into v$backup_piece values (640000002, 2, 1, 'flash/ORCL/backupset/o1_mf_annnn_2.bkp', 'X');

-- file# 0 is a control file copy
create table v$datafile_copy (file# integer, name varchar2(513), status varchar2(1));
insert into v$datafile_copy values (4, 'flash/ORCL/datafile/o1_mf_users_1.dbf', 'A');
insert into v$datafile_copy values (0, 'flash/ORCL/controlfile/o1_mf_ctl_1.ctl', 'A');

create table v$log (group# integer, thread# integer, sequence# integer, bytes bigint,
  members integer, archived varchar2(3), status varchar2(16));
insert into v$log values (1, 1, 7, 52428800, 2, 'YES', 'INACTIVE');
insert into v$log values (2, 1, 8, 52428800, 2, 'NO', 'CURRENT');
insert into v$log values (3, 1, 6, 52428800, 2, 'YES', 'INACTIVE');

create table v$standby_log (group# integer, thread# integer, sequence# integer, bytes bigint, status varchar2(10));

create table v$logfile (group# integer, status varchar2(7), type varchar2(7), member varchar2(513));
insert into v$logfile values (1, null, 'ONLINE', 'oradata/orcl/redo01.log');
insert into v$logfile values (1, null, 'ONLINE', 'oradata/orcl/redo02.log');
insert into v$logfile values (2, null, 'ONLINE', 'oradata/orcl/redo03.log');
insert into v$logfile values (2, null, 'ONLINE', 'oradata/orcl/redo04.log');
insert into v$logfile values (3, null, 'ONLINE', 'oradata/orcl/redo05.log');
insert into v$logfile values (3, null, 'ONLINE', 'oradata/orcl/redo06.log');

-- the dictionary views the code names with the SYS schema
create schema SYS;
create view SYS.V$RECOVERY_FILE_DEST as select * from PUBLIC.V$RECOVERY_FILE_DEST;
create view SYS.DBA_TEMP_FILES as select * from PUBLIC.DBA_TEMP_FILES;
create view SYS.DBA_DATA_FILES as select * from PUBLIC.DBA_DATA_FILES;
create view SYS.DBA_TABLESPACES as select * from PUBLIC.DBA_TABLESPACES;
