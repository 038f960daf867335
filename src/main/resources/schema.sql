-- Database core. Run once, on the first start (AppEventListener): statements are split on semicolons.

-- Metadata: one row per element of metadata.xml, its other XML attributes in metaclassprops
create table metaclass (
    id bigserial primary key,
    hid bigint references metaclass(id) on delete cascade,
    classnode text not null,
    position integer,
    code text,
    name text
);
create index metaclass_hid on metaclass(hid);
create index metaclass_code on metaclass(classnode, code);

create table metaclassprops (
    id bigserial primary key,
    metaclassid bigint not null references metaclass(id) on delete cascade,
    propnode text not null,
    strvalue text
);
create index metaclassprops_metaclassid on metaclassprops(metaclassid);

-- Users (JPA entity ru.lormeza.model.User); the administrator is the first row, id 1
create table users (
    id bigserial primary key,
    hid bigint,
    cid bigint not null default 0,
    parent_id bigint references users(id),
    create_time timestamp default now(),
    username text not null unique,
    password text,
    name text,
    disabled boolean not null default false
);
insert into users (username, password, name) values ('admin', 'admin', 'Администратор');

-- The columns that the TABLE nodes of the metadata declare: their A nodes, directly or under GA and TABS/TAB.
-- An A under a GA marked array="true" (or marked so itself) is an array column.
create view metacolumns as
with recursive n(id, tablename, isarray) as (
    select t.id, lower(t.code), false from metaclass t where t.classnode = 'TABLE' and t.code is not null
    union all
    select c.id, n.tablename, n.isarray or coalesce(lower(p.strvalue) = 'true', false)
    from metaclass c
    join n on c.hid = n.id
    left join metaclassprops p on p.metaclassid = c.id and p.propnode = 'array'
    where c.classnode in ('GA', 'TABS', 'TAB')
)
select distinct on (n.tablename, lower(a.code))
    n.tablename,
    lower(a.code) as code,
    a.id as metaclassid,
    p.v->>'type' as type,
    lower(p.v->>'table') as reftable,
    lower(coalesce(p.v->>'ret', 'code')) as ret,
    p.v->>'parentkey' as parentkey,
    n.isarray or coalesce(lower(p.v->>'array') = 'true', false) as isarray,
    case p.v->>'type'
        when 'int' then 'integer'
        when 'number' then 'numeric'
        when 'date' then 'date'
        when 'time' then 'timestamp'
        when 'datetime' then 'timestamp'
        when 'boolean' then 'boolean'
        when 'ref' then 'bigint'
        when 'file' then 'bigint'
        else 'text'
    end as sqltype
from n
join metaclass a on a.hid = n.id and a.classnode = 'A' and a.code is not null
left join lateral (select jsonb_object_agg(propnode, strvalue) as v from metaclassprops where metaclassid = a.id) p on true
where coalesce(p.v->>'virtual', '') = ''
order by n.tablename, lower(a.code), a.id;

-- Cache of metacolumns for the data functions, refreshed by p_system_tables_cache after a metadata load
create materialized view metacolumns_cache as select * from metacolumns with no data;

-- Scheduled procedures (p_system_schedule): minutes after midnight, a multiple of 15, and the function to run
create table schedule (
    id bigserial primary key,
    minutes integer not null,
    procedure text not null
);

-- Folder trees («Структура») and saved filter sets («Отборы») of every grid table; a top-level condition has hid 0
create table folders (
    id bigserial primary key,
    hid bigint,
    cid bigint not null default 0,
    tablename text,
    name text
);
create table conditions (
    id bigserial primary key,
    hid bigint default 0,
    cid bigint not null default 0,
    tablename text,
    name text,
    data text
);

-- Files kept for a moment: uploads of procedure file parameters and copies of attached files (cid: the action or record)
create table filebuffer (
    id bigserial primary key,
    cid bigint,
    code text,
    tablename text,
    filename text,
    bfile bytea
);

-- Rows of the goods report (p_report_goods) of each user while it is made
create table reportgoods (
    uid bigint,
    code text,
    name text,
    qty integer,
    price numeric
);
