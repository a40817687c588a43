-- NPC annotations of one sample, for NPCRegistry's lookup
insert into npc_ncgc_sample (npc_sample_id, sample_id) values (1, 'NCGC00015-03');
insert into npc_target (npc_sample_id, name) values (1, 'Prostaglandin G/H synthase 1');
insert into npc_target (npc_sample_id, name) values (1, 'Prostaglandin G/H synthase 2');
insert into npc_indication (npc_sample_id, indication) values (1, 'pain');
insert into npc_moa (npc_sample_id, moa) values (1, 'cyclooxygenase inhibitor');
