-- Database functions, run on the first start and whenever metaclass is empty (AppEventListener).
-- Statements are separated by lines holding a slash and a space; no slash and no question mark may stand
-- anywhere else, and casts are written with cast(), since Hibernate parses this text.

-- Every call from the application: actions on a table (Insert, Update, Delete, gen_id, Copy, CopySpec)
-- or a call of the function named by sobjectname (procedure). Errors come back as text starting with «Ошибка: ».
create or replace function p_system_action_do_client(saction text, sobjectname text, sjsondata text, nunit bigint, nuser bigint)
returns text language plpgsql as $$
declare
    j jsonb := coalesce(cast(nullif(sjsondata, '') as jsonb), '{}');
    t text := lower(sobjectname);
begin
    case lower(saction)
        when 'procedure' then
            return p_system_procedure_call(t, j, nunit, nuser);
        when 'insert' then
            return p_system_row_insert(t, j);
        when 'update' then
            return p_system_row_update(t, j);
        when 'delete' then
            return p_system_row_delete(t, j);
        when 'gen_id' then
            return cast(nextval(pg_get_serial_sequence(quote_ident(t), 'id')) as text);
        when 'copy' then
            return p_system_row_copy(t, j, false);
        when 'copyspec' then
            return p_system_row_copy(t, j, true);
        else
            return 'Ошибка: Действие "' || saction || '" не определено.';
    end case;
exception when others then
    return 'Ошибка: ' || sqlerrm;
end
$$
/ 

-- Calls the function sproc with the keys of j as its named parameters, cast to their declared types.
-- Parameters nunit and nuser that j does not hold get the unit and the user of the call; keys that are
-- not parameters are left out, parameters that are not given keep their defaults.
create or replace function p_system_procedure_call(sproc text, j jsonb, nunit bigint, nuser bigint)
returns text language plpgsql as $$
declare
    sargs text;
    res text;
begin
    select string_agg(case
            when a.n in (select jsonb_object_keys(j)) then format('%I => cast($1->>%L as %s)', a.n, a.n, format_type(a.t, null))
            when a.n = 'nunit' then format('%I => cast($2 as %s)', a.n, format_type(a.t, null))
            else format('%I => cast($3 as %s)', a.n, format_type(a.t, null))
        end, ', ' order by a.o)
    into sargs
    from pg_proc p
    cross join lateral unnest(p.proargnames, cast(p.proargtypes as oid[])) with ordinality a(n, t, o)
    where p.oid = (select min(oid) from pg_proc where proname = lower(sproc))
      and (a.n in (select jsonb_object_keys(j))
           or (a.n = 'nunit' and nunit is not null)
           or (a.n = 'nuser' and nuser is not null));
    execute format('select cast(%I(%s) as text)', lower(sproc), coalesce(sargs, '')) into res using j, nunit, nuser;
    return res;
end
$$
/ 

-- The columns of table stable among the keys of j, but for the excluded ones
create or replace function p_system_row_columns(stable text, j jsonb, sexclude text[])
returns text[] language sql stable as $$
    select array_agg(c.column_name order by c.ordinal_position)
    from information_schema.columns c
    where c.table_schema = current_schema() and c.table_name = stable
      and c.column_name in (select jsonb_object_keys(j))
      and not c.column_name = any(sexclude)
$$
/ 

-- Insert: the row from the keys of j that are columns (a given id is kept); returns the new id
create or replace function p_system_row_insert(stable text, j jsonb)
returns text language plpgsql as $$
declare
    cols text[] := p_system_row_columns(stable, j, '{}');
    res text;
begin
    if cols is null then
        execute format('insert into %I default values returning cast(id as text)', stable) into res;
    else
        execute format('insert into %I (%s) select %s from jsonb_populate_record(cast(null as %I), $1) returning cast(id as text)',
            stable, (select string_agg(quote_ident(c), ', ') from unnest(cols) c),
            (select string_agg(quote_ident(c), ', ') from unnest(cols) c), stable)
            into res using j;
    end if;
    return res;
end
$$
/ 

-- The tables whose rows carry a cid (0: committed, else the draft of an action)
create or replace function p_system_draft_tables()
returns setof text language sql stable as $$
    select c.table_name from information_schema.columns c
      join information_schema.tables s on s.table_schema = c.table_schema and s.table_name = c.table_name and s.table_type = 'BASE TABLE'
     where c.table_schema = current_schema() and c.column_name = 'cid'
$$
/ 

-- Update of row j.id from the other keys of j that are columns; returns the id.
-- Setting cid to 0 commits the draft: the rows that carry its old cid in any table get cid 0 too.
create or replace function p_system_row_update(stable text, j jsonb)
returns text language plpgsql as $$
declare
    cols text[] := p_system_row_columns(stable, j, '{id}');
    nid bigint := cast(j->>'id' as bigint);
    oldcid bigint;
    r record;
begin
    if cols is not null then
        if 'cid' = any(cols) then
            execute format('select cid from %I where id = $1', stable) into oldcid using nid;
        end if;
        execute format('update %I t$ set %s from jsonb_populate_record(cast(null as %I), $1) r$ where t$.id = $2',
            stable, (select string_agg(format('%I = r$.%I', c, c), ', ') from unnest(cols) c), stable)
            using j, nid;
        if oldcid is not null and oldcid <> 0 and cast(j->>'cid' as bigint) = 0 then
            for r in select * from p_system_draft_tables() t(name) loop
                execute format('update %I set cid = 0 where cid = $1', r.name) using oldcid;
            end loop;
        end if;
    end if;
    return cast(nid as text);
end
$$
/ 

-- Delete of the rows whose ids j.id holds: a value, a JSON array or a text such as [1,2].
-- Rows already gone are no error. Deleting a draft (cid other than 0) deletes the rows of the other tables
-- whose parentkey reference points at it.
create or replace function p_system_row_delete(stable text, j jsonb)
returns text language plpgsql as $$
declare
    ids bigint[] := cast(string_to_array(nullif(translate(j->>'id', '[] "', ''), ''), ',') as bigint[]);
    drafts bigint[];
    c record;
begin
    if ids is null then
        return null;
    end if;
    if stable in (select p_system_draft_tables()) then
        execute format('select array_agg(id) from %I where id = any($1) and cid <> 0', stable) into drafts using ids;
    end if;
    execute format('delete from %I where id = any($1)', stable) using ids;
    if drafts is not null then
        for c in select tablename, code from metacolumns_cache
                 where reftable = stable and parentkey is not null and tablename <> stable loop
            execute format('delete from %I where %I = any($1)', c.tablename, c.code) using drafts;
        end loop;
    end if;
    return array_to_string(ids, ',');
end
$$
/ 

-- Copy (copyid$: the source row) under the new id and keys of j; CopySpec also copies the rows of the
-- tables whose parentkey reference points at this table, under the new row and with the cid of j.
create or replace function p_system_row_copy(stable text, j jsonb, bspec boolean)
returns text language plpgsql as $$
declare
    src jsonb;
    nid text;
    c record;
begin
    execute format('select to_jsonb(t$) - ''id'' from %I t$ where id = $1', stable) into src using cast(j->>'copyid$' as bigint);
    if src is null then
        return 'Ошибка: Исходная запись не найдена.';
    end if;
    nid := p_system_row_insert(stable, src || (j - 'copyid$'));
    if bspec then
        for c in select tablename, code from metacolumns_cache
                 where reftable = stable and parentkey is not null and tablename <> stable loop
            execute format('insert into %I (%s) select %s from %I where %I = $1',
                c.tablename,
                (select string_agg(quote_ident(column_name), ', ') from information_schema.columns
                  where table_schema = current_schema() and table_name = c.tablename and column_name <> 'id'),
                (select string_agg(case column_name when c.code then '$2' when 'cid' then '$3' else quote_ident(column_name) end, ', ')
                   from information_schema.columns
                  where table_schema = current_schema() and table_name = c.tablename and column_name <> 'id'),
                c.tablename, c.code)
                using cast(j->>'copyid$' as bigint), cast(nid as bigint), coalesce(cast(j->>'cid' as bigint), 0);
        end loop;
    end if;
    return nid;
end
$$
/ 

-- The condition over the keys of a filter {"col":["v",...]}: AND across keys, OR within a key.
-- sop like: LIKE (case-insensitive) where the value holds a percent sign, the value null matches a null
-- column, else equality in the type of the column (of the text for arrays and display columns);
-- sop >= or <=: comparison in the type of the column. The values are read from parameter sparam.
create or replace function p_system_filter_sql(stable text, jfilter jsonb, sparam text, sop text)
returns text language sql stable as $$
    select string_agg(
        case when sop = 'like' then
            format('exists (select 1 from jsonb_array_elements_text(%s->%L) v$(x) where case when x = ''null'' then t$.%I is null when strpos(x, ''%%'') > 0 then cast(t$.%I as text) ilike x else %s end)',
                sparam, k, k, k, case when c.sqltype is null then format('cast(t$.%I as text) = x', k) else format('t$.%I = cast(x as %s)', k, c.sqltype) end)
        else
            format('exists (select 1 from jsonb_array_elements_text(%s->%L) v$(x) where t$.%I %s cast(x as %s))',
                sparam, k, k, sop, coalesce(c.sqltype, 'text'))
        end, ' and ')
    from jsonb_object_keys(jfilter) k
    left join lateral (select format_type(a.atttypid, null) as sqltype from pg_attribute a join pg_type y on y.oid = a.atttypid
                         where a.attrelid = to_regclass(quote_ident(stable)) and a.attname = k and not a.attisdropped
                           and y.typcategory <> 'A') c on true
$$
/ 

-- Rows of a table as a JSON array (NULL when there are none).
-- sselect, swhere and sorder are SQL fragments over the row set t$: every column of the table (arrays as
-- "a","b"), <code>_ret display columns for ref, list and colorlist attributes, and record_info.
-- scond_like, scond_min, scond_max filter it (p_system_filter_sql). npage and nlimit page it (0 = all).
-- svisible gridquery gives [{"gridquery":"<the SQL of the row set>"}].
-- The grid settings buffer (the ConfigTables dialog) shows the rows of user nuser only.
create or replace function p_system_get_data_table(stablename text, npage integer default 0, nlimit integer default 0,
    sselect text default null, swhere text default null, sorder text default null, scond_like text default null,
    scond_min text default null, scond_max text default null, svisible text default null, nunit bigint default null,
    nuser bigint default null)
returns text language plpgsql as $$
declare
    t text := lower(stablename);
    jlike jsonb := cast(nullif(scond_like, '') as jsonb);
    jmin jsonb := cast(nullif(scond_min, '') as jsonb);
    jmax jsonb := cast(nullif(scond_max, '') as jsonb);
    scols text;
    sret text;
    sinner text;
    scond text := coalesce(nullif(swhere, ''), 'true');
    ssql text;
    res text;
begin
    select string_agg(case when y.typcategory = 'A' then
            format('(select string_agg(''"'' || coalesce(%s, '''') || ''"'', '','' order by o) from unnest(t$.%I) with ordinality u(e, o)) as %I',
                case when y.typname = '_timestamp' then 'replace(cast(e as text), '' '', ''T'')' else 'cast(e as text)' end, a.attname, a.attname)
            else format('t$.%I', a.attname) end, ', ' order by a.attnum)
      into scols
      from pg_attribute a join pg_type y on y.oid = a.atttypid
     where a.attrelid = to_regclass(quote_ident(t)) and a.attnum > 0 and not a.attisdropped;
    if scols is null then
        return 'Ошибка: Таблица "' || stablename || '" не найдена.';
    end if;

    select string_agg(
        case when c.type = 'ref' and not c.isarray then
            format('(select cast(r.%I as text) from %I r where r.id = t$.%I) as %I', c.ret, c.reftable, c.code, c.code || '_ret')
        when c.type = 'ref' then
            format('(select string_agg(''"'' || coalesce(cast(r.%I as text), '''') || ''"'', '','' order by o) from unnest(t$.%I) with ordinality u(e, o) left join %I r on r.id = u.e) as %I',
                c.ret, c.code, c.reftable, c.code || '_ret')
        when not c.isarray then
            format('(select i.name from metaclass i where i.hid = %s and i.classnode = ''AI'' and i.code = cast(t$.%I as text)) as %I',
                c.metaclassid, c.code, c.code || '_ret')
        else
            format('(select string_agg(''"'' || coalesce(i.name, '''') || ''"'', '','' order by o) from unnest(t$.%I) with ordinality u(e, o) left join metaclass i on i.hid = %s and i.classnode = ''AI'' and i.code = cast(u.e as text)) as %I',
                c.code, c.metaclassid, c.code || '_ret')
        end, ', ')
      into sret
      from metacolumns_cache c
     where c.tablename = t and c.type in ('ref', 'list', 'colorlist') and (c.type <> 'ref' or to_regclass(quote_ident(c.reftable)) is not null);

    sinner := format('select %s%s, ''№ '' || t$.id as record_info from %I t$', scols, coalesce(', ' || sret, ''), t);
    if t in ('configtablesbuff', 'configcolumnsbuff') then
        sinner := sinner || format(' where %s', case t when 'configtablesbuff' then 't$.userid = $4'
            else 't$.configtablesbuffid in (select b.id from configtablesbuff b where b.userid = $4)' end);
    end if;
    if jlike is not null then
        scond := scond || ' and ' || coalesce(p_system_filter_sql(t, jlike, '$1', 'like'), 'true');
    end if;
    if jmin is not null then
        scond := scond || ' and ' || coalesce(p_system_filter_sql(t, jmin, '$2', '>='), 'true');
    end if;
    if jmax is not null then
        scond := scond || ' and ' || coalesce(p_system_filter_sql(t, jmax, '$3', '<='), 'true');
    end if;

    if svisible = 'gridquery' then
        ssql := format('select * from (%s) t$ where %s', sinner, scond);
        ssql := replace(replace(replace(replace(ssql,
            '$1', 'cast(' || quote_literal(coalesce(scond_like, '{}')) || ' as jsonb)'),
            '$2', 'cast(' || quote_literal(coalesce(scond_min, '{}')) || ' as jsonb)'),
            '$3', 'cast(' || quote_literal(coalesce(scond_max, '{}')) || ' as jsonb)'),
            '$4', coalesce(cast(nuser as text), 'null'));
        return cast(json_build_array(json_build_object('gridquery', ssql)) as text);
    end if;

    ssql := format('select %s from (select * from (%s) t$ where %s%s%s) t$', coalesce(nullif(sselect, ''), '*'), sinner, scond,
        coalesce(' order by ' || nullif(sorder, ''), ''),
        case when coalesce(nlimit, 0) > 0 then format(' limit %s offset %s', nlimit, greatest(coalesce(npage, 1) - 1, 0) * nlimit) else '' end);
    execute format('select cast(json_agg(q) as text) from (%s) q', ssql) into res using jlike, jmin, jmax, nuser;
    return res;
end
$$
/ 

-- One metadata node as JSON: code, name, position, its properties, and its children by class, in position order.
-- Nodes without a unit of their own get nunit. For a user other than the administrator (id 1), modules and the
-- forms, actions and reports of menu items are left out unless a role of the user is granted them (roleprivs).
create or replace function p_system_node_json(nid bigint, nunit text, nuser bigint default null)
returns jsonb language plpgsql stable as $$
declare
    res jsonb;
begin
    select jsonb_strip_nulls(jsonb_build_object('code', m.code, 'name', m.name, 'position', m.position, 'unit', nunit))
        || coalesce((select jsonb_object_agg(p.propnode, p.strvalue) from metaclassprops p where p.metaclassid = m.id), '{}')
        || coalesce((select jsonb_object_agg(c.classnode, c.items)
                       from (select k.classnode, jsonb_agg(p_system_node_json(k.id, nunit, nuser) order by k.position, k.id) as items
                               from metaclass k where k.hid = m.id and p_system_node_granted(k.classnode, k.code, m.classnode, nuser)
                              group by k.classnode) c), '{}')
      into res
      from metaclass m where m.id = nid;
    return res;
end
$$
/ 

create or replace function p_system_node_granted(sclassnode text, scode text, sparentclass text, nuser bigint)
returns boolean language plpgsql stable as $$
begin
    return coalesce(nuser, 1) = 1
        or not (sclassnode = 'MODULE' or (sparentclass = 'MI' and sclassnode in ('FORM', 'ACTION', 'REPORT')))
        or exists (select 1 from roleprivs p join userroles u on u.rolesid = p.rolesid
                    where u.usersid = nuser and p.access and p.classnode = sclassnode and upper(p.code) = upper(scode));
end
$$
/ 

-- The metadata node of class sclassnode with code scode as {"<class>":[node]}, as user nuser may see it. Where several
-- nodes share the code (a definition and references to it), the one with the most children is the definition.
create or replace function p_system_get_class_by_code(sclassnode text, scode text default null, nunit text default null,
    nuser bigint default null)
returns text language plpgsql stable as $$
declare
    nid bigint;
begin
    select m.id into nid from metaclass m
     where m.classnode = sclassnode and upper(coalesce(m.code, '')) = upper(coalesce(scode, ''))
     order by (select count(*) from metaclass c where c.hid = m.id) desc, m.id
     limit 1;
    if nid is null then
        return null;
    end if;
    return cast(jsonb_build_object(sclassnode, jsonb_build_array(p_system_node_json(nid, nunit, nuser))) as text);
end
$$
/ 

-- Before a metadata load: the old metadata goes
create or replace function p_system_metaclass_clean()
returns text language plpgsql as $$
begin
    delete from metaclass;
    return null;
end
$$
/ 

-- After a metadata load: the tables its TABLE nodes declare, with id, hid, cid and a column per attribute
create or replace function p_system_tables_create()
returns text language plpgsql as $$
declare
    c record;
begin
    for c in select * from metacolumns order by tablename, code loop
        execute format('create table if not exists %I (id bigserial primary key, hid bigint, cid bigint not null default 0)', c.tablename);
        execute format('alter table %I add column if not exists %I %s%s', c.tablename, c.code, c.sqltype,
            case when c.isarray then '[]' else '' end);
    end loop;
    return null;
end
$$
/ 

create or replace function p_system_tables_cache()
returns text language plpgsql as $$
begin
    refresh materialized view metacolumns_cache;
    return null;
end
$$
/ 

-- Units (sections) do not scope data in this schema: nothing to prepare
create or replace function p_system_units_init()
returns text language plpgsql as $$
begin
    return null;
end
$$
/ 

-- Every quarter hour (ScheduledTasks): the procedures of schedule due at nminutes after midnight
create or replace function p_system_schedule(nminutes integer)
returns text language plpgsql as $$
declare
    r record;
begin
    for r in select procedure from schedule where minutes = nminutes order by id loop
        perform p_system_procedure_call(r.procedure, '{}', null, 1);
    end loop;
    return null;
end
$$
/ 

-- The saved filters of the conditions in idlist ([3,8]) as rows {field, type, comparison, value}
create or replace function p_system_get_filters(idlist text)
returns text language sql stable as $$
    select cast(json_agg(json_build_object('field', f->>'field', 'type', f->>'type',
                'comparison', nullif(f->>'comparison', 'null'), 'value', f->>'value') order by c.id) as text)
    from conditions c
    cross join lateral jsonb_array_elements(cast('[' || c.data || ']' as jsonb)) f
    where c.id = any(cast(string_to_array(nullif(translate(idlist, '[] "', ''), ''), ',') as bigint[]))
      and coalesce(c.data, '') <> ''
$$
/ 

-- OK of the ConfigTables dialog: the settings in the buffer of user nuser become the user's saved settings
create or replace function p_system_config_tables_save(nuser bigint)
returns text language plpgsql as $$
declare
    b record;
    nid bigint;
begin
    for b in select * from configtablesbuff where userid = nuser loop
        delete from configcolumns where configtablesid in
            (select id from configtables where userid = nuser and lower(tableid) = lower(b.tableid));
        delete from configtables where userid = nuser and lower(tableid) = lower(b.tableid);
        nid := cast(p_system_row_insert('configtables', to_jsonb(b) - 'id' || jsonb_build_object('tableid', lower(b.tableid))) as bigint);
        perform p_system_row_insert('configcolumns', to_jsonb(c) - 'id' || jsonb_build_object('configtablesid', nid))
           from configcolumnsbuff c where c.configtablesbuffid = b.id;
    end loop;
    delete from configcolumnsbuff where configtablesbuffid not in (select id from configtablesbuff);
    return null;
end
$$
/ 

-- Rows of the query squery as a JSON array (NULL when there are none). Each @KEY in it (longest keys first,
-- any case) stands for the value of key in the JSON object sparams and goes in as a parameter.
create or replace function p_system_get_data_query(squery text, sparams text default null)
returns text language plpgsql as $$
declare
    j jsonb := coalesce(cast(nullif(sparams, '') as jsonb), '{}');
    ssql text := squery;
    k text;
    res text;
begin
    for k in select key from jsonb_object_keys(j) key order by length(key) desc loop
        ssql := regexp_replace(ssql, '@' || k || '\M', '($1->>' || quote_literal(k) || ')', 'gi');
    end loop;
    execute format('select cast(json_agg(q) as text) from (%s) q', ssql) into res using j;
    return res;
end
$$
/ 

-- An uploaded file (FileUploader: a procedure's file parameter, or a copy of an attached file) into filebuffer under cid id
create or replace function p_system_file_upload(id bigint, code text, tablename text, filename text, bfile bytea)
returns text language plpgsql as $$
begin
    insert into filebuffer (cid, code, tablename, filename, bfile)
    values (p_system_file_upload.id, p_system_file_upload.code, p_system_file_upload.tablename,
            p_system_file_upload.filename, p_system_file_upload.bfile);
    return null;
end
$$
/ 

-- The text of a file in filebuffer (FileUploader.loadFile)
create or replace function p_system_file_to_text(bfile bytea)
returns text language sql immutable as $$
    select convert_from(bfile, 'UTF8')
$$
/ 

-- Menu procedure «Изменить цены»: every price changed by percent
create or replace function p_goods_price_change(percent numeric)
returns text language plpgsql as $$
declare
    n integer;
begin
    if percent is null or percent <= -100 then
        raise exception 'Процент должен быть больше -100';
    end if;
    update goods set price = round(price * (1 + percent * 0.01), 2) where cid = 0 and price is not null;
    get diagnostics n = row_count;
    return 'Изменено цен: ' || n;
end
$$
/ 

-- Grid procedure «Снять с продажи»: the selected goods (idlist [1,2]) become inactive
create or replace function p_goods_deactivate(idlist text)
returns text language plpgsql as $$
declare
    n integer;
begin
    update goods set active = false
     where id = any(cast(string_to_array(nullif(translate(idlist, '[] "', ''), ''), ',') as bigint[]));
    get diagnostics n = row_count;
    return 'Снято с продажи: ' || n;
end
$$
/ 

-- Before the file of the chain «Файл как XML» is downloaded: it must have arrived in filebuffer
create or replace function p_filebuffer_check(ident bigint)
returns text language plpgsql as $$
begin
    if not exists (select 1 from filebuffer where cid = ident) then
        raise exception 'Файл не выбран';
    end if;
    return null;
end
$$
/ 

-- Report goods.xlsx: its rows for user nuser are prepared (clear false) and dropped after the report is made (clear true)
create or replace function p_report_goods(name text default null, clear text default 'false', nuser bigint default null)
returns text language plpgsql as $$
begin
    delete from reportgoods where uid = nuser;
    if clear = 'false' then
        insert into reportgoods (uid, code, name, qty, price)
        select nuser, g.code, g.name, g.qty, g.price from goods g
         where g.cid = 0 and g.name ilike '%' || coalesce(p_report_goods.name, '') || '%';
    end if;
    return null;
end
$$
/ 

-- Roles form: the selected grants (idlist [1,2]) are given (_1) or taken back (_0)
create or replace function p_system_roleprivs_access(idlist text, baccess boolean)
returns text language plpgsql as $$
begin
    update roleprivs set access = baccess
     where id = any(cast(string_to_array(nullif(translate(idlist, '[] "', ''), ''), ',') as bigint[]));
    return null;
end
$$
/ 

create or replace function p_system_roleprivs_access_1(idlist text)
returns text language sql as $$
    select p_system_roleprivs_access(idlist, true)
$$
/ 

create or replace function p_system_roleprivs_access_0(idlist text)
returns text language sql as $$
    select p_system_roleprivs_access(idlist, false)
$$
/ 

-- PasswordChange: the password of user nuser, when the old one is right
create or replace function p_system_password_change(oldpassword text, newpassword text, nuser bigint)
returns text language plpgsql as $$
begin
    update users set password = newpassword where id = nuser and password is not distinct from oldpassword;
    if not found then
        raise exception 'Неверный старый пароль';
    end if;
    return null;
end
$$
/ 

-- ConfigExport: the metadata as XML (the form of metadata.xml) into filebuffer under cid ident
create or replace function p_system_node_xml(nid bigint)
returns text language plpgsql stable as $$
declare
    sl text := chr(47);
    m record;
    sattrs text;
    schildren text;
begin
    select * into m from metaclass where id = nid;
    select string_agg(format(' %s="%s"', a.k, replace(replace(replace(replace(a.v, '&', '&amp;'), '<', '&lt;'), '>', '&gt;'), '"', '&quot;')), '' order by a.o)
      into sattrs
      from (select 'id' as k, m.code as v, 0 as o union all select 'name', m.name, 1
            union all select propnode, strvalue, 1 + id from metaclassprops where metaclassid = nid) a
     where a.v is not null;
    select string_agg(p_system_node_xml(c.id), '' order by c.position, c.id) into schildren from metaclass c where c.hid = nid;
    return '<' || m.classnode || coalesce(sattrs, '')
        || case when schildren is null then sl || '>' else '>' || schildren || '<' || sl || m.classnode || '>' end;
end
$$
/ 

create or replace function p_system_config_export(ident bigint)
returns text language plpgsql as $$
begin
    insert into filebuffer (cid, filename, bfile)
    select ident, 'metadata.xml', convert_to(string_agg(p_system_node_xml(id), '' order by id), 'UTF8')
      from metaclass where hid is null;
    return null;
end
$$
/ 

-- ConfigLoad: the metadata XML uploaded under cid ident replaces the metadata, and the tables it declares are created
create or replace function p_system_load_xml_node(x xml, nhid bigint, npos integer)
returns void language plpgsql as $$
declare
    sl text := chr(47);
    nid bigint;
    i integer;
    child xml;
begin
    insert into metaclass (hid, classnode, position, code, name)
    values (nhid, cast((xpath('name(*)', x))[1] as text), npos,
            cast((xpath('*' || sl || '@id', x))[1] as text), cast((xpath('*' || sl || '@name', x))[1] as text))
    returning id into nid;
    for i in 1..cardinality(xpath('*' || sl || '@*', x)) loop
        insert into metaclassprops (metaclassid, propnode, strvalue)
        select nid, cast((xpath(format('name(*%s@*[%s])', sl, i), x))[1] as text), cast((xpath(format('*%s@*[%s]', sl, i), x))[1] as text)
         where cast((xpath(format('name(*%s@*[%s])', sl, i), x))[1] as text) not in ('id', 'name');
    end loop;
    i := 0;
    foreach child in array xpath('*' || sl || '*', x) loop
        i := i + 1;
        perform p_system_load_xml_node(child, nid, i);
    end loop;
end
$$
/ 

create or replace function p_system_load_config(ident bigint)
returns text language plpgsql as $$
declare
    doc xml;
begin
    select xmlparse(document convert_from(bfile, 'UTF8')) into doc from filebuffer where cid = ident order by id desc limit 1;
    if doc is null then
        raise exception 'Файл конфигурации не выбран';
    end if;
    perform p_system_metaclass_clean();
    perform p_system_load_xml_node(doc, null, 1);
    perform p_system_tables_create();
    perform p_system_tables_cache();
    perform p_system_units_init();
    return null;
end
$$
/ 
