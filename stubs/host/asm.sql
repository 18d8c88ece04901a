-- Seed of the stand-in single-instance ASM '+ASM' (H2 script, run in Oracle mode by the SQL
-- engine stand-in for every SID that starts with '+'). It creates and fills the views the code
-- queries on ASM, as plain tables. Paths are relative to the host folder.

create table v$instance (instance_name varchar2(16), version varchar2(17), status varchar2(12));
insert into v$instance values ('+ASM', '11.1.0.6.0', 'STARTED');

create table gv$instance (inst_id integer, instance_name varchar2(16), host_name varchar2(64));
insert into gv$instance values (1, '+ASM', '');

create table v$parameter (name varchar2(80), value varchar2(4000));
insert into v$parameter values ('instance_type', 'asm');
insert into v$parameter values ('db_unique_name', '+ASM');
insert into v$parameter values ('asm_diskstring', 'disks/*');
insert into v$parameter values ('asm_diskgroups', 'DATA, FRA');
insert into v$parameter values ('audit_file_dest', 'admin/+ASM/adump');
insert into v$parameter values ('background_dump_dest', 'admin/+ASM/bdump');
insert into v$parameter values ('core_dump_dest', 'admin/+ASM/cdump');
insert into v$parameter values ('user_dump_dest', 'admin/+ASM/udump');
insert into v$parameter values ('cluster_database', 'FALSE');
insert into v$parameter values ('local_listener', '');
insert into v$parameter values ('remote_listener', '');
insert into v$parameter values ('spfile', 'home/asm_1/dbs/spfile+ASM.ora');

create table v$asm_diskgroup (group_number integer, name varchar2(30), state varchar2(11),
  type varchar2(6), total_mb bigint, free_mb bigint);
insert into v$asm_diskgroup values (1, 'DATA', 'MOUNTED', 'EXTERN', 10240, 8192);
insert into v$asm_diskgroup values (2, 'FRA', 'MOUNTED', 'EXTERN', 10240, 9216);

create table gv$asm_diskgroup (inst_id integer, name varchar2(30), state varchar2(11));
insert into gv$asm_diskgroup values (1, 'DATA', 'MOUNTED');
insert into gv$asm_diskgroup values (1, 'FRA', 'MOUNTED');

-- one client, not connected: no database depends on this ASM
create table v$asm_client (group_number integer, instance_name varchar2(64), db_name varchar2(8), status varchar2(12));
insert into v$asm_client values (1, 'orcl', 'orcl', 'DISCONNECTED');
create table gv$asm_client (inst_id integer, group_number integer, instance_name varchar2(64), db_name varchar2(8), status varchar2(12));
insert into gv$asm_client values (1, 1, 'orcl', 'orcl', 'DISCONNECTED');
